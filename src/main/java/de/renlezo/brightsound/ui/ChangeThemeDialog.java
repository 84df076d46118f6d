/*
 * Lets the user page through a fixed ring of ten themes, each shown as a preview image with a
 * label, and store the one they pick. The constructor reads the stored theme as the starting point
 * and fills an ordered list and an enum map in step. show() builds the dialog and wires the
 * buttons. Next and previous each call switchTheme, then updateWidgets. Done writes currentTheme
 * back to the options store and then notifies the listener. currentTheme is the state every
 * handler reads and changes. The view fields only exist once show() has run.
 */
package de.renlezo.brightsound.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.bl.Pair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class ChangeThemeDialog {

	private Context context;
	private BrightSoundDA da;
	
	/**
	 * Maps each theme to its label and preview drawable id; only themes passed to addEntry have an
	 * entry.
	 */
	private EnumMap<BrightSoundStyleDefinition.Theme, Pair<String, Integer>> themeToLabelAndImageMap = new EnumMap<BrightSoundStyleDefinition.Theme, Pair<String, Integer>>(BrightSoundStyleDefinition.Theme.class);
	private ImageSwitcher imageSwitcher;

	/**
	 * Starts as the stored theme, moves with each next or previous click, and is saved only when
	 * done is pressed.
	 */
	private BrightSoundStyleDefinition.Theme currentTheme;
	
	/**
	 * Gives the paging order; switchTheme moves by index positions in this list.
	 */
	private List<BrightSoundStyleDefinition.Theme> themeList = new ArrayList<BrightSoundStyleDefinition.Theme>();

	private TextView themeTitle;
	private ChangeThemeListener listener;
	
	/**
	 * Throws if reading the stored theme fails; no views exist yet, since show() creates them.
	 */
	public ChangeThemeDialog(Context context, BrightSoundDA da, ChangeThemeListener listener) throws Exception {
		super();
		this.context = context;
		this.da = da;
		this.listener = listener;
		this.currentTheme = BrightSoundOptions.getTheme(da);
		init();
	}

	/**
	 * The call order here is the paging order: next from DARK goes to LIGHT, and previous from
	 * DARK wraps round to CHECK_PATTERN.
	 */
	private void init() {
		addEntry(BrightSoundStyleDefinition.Theme.DARK, "Dark", R.drawable.theme_dark);
		addEntry(BrightSoundStyleDefinition.Theme.LIGHT, "Light", R.drawable.theme_light);
		addEntry(BrightSoundStyleDefinition.Theme.FUTURE, "Future", R.drawable.theme_future);
		addEntry(BrightSoundStyleDefinition.Theme.CUTE, "Cute", R.drawable.theme_cute);
		addEntry(BrightSoundStyleDefinition.Theme.SCARY, "Scary", R.drawable.theme_scary);
		addEntry(BrightSoundStyleDefinition.Theme.RETRO, "Retro", R.drawable.theme_retro);
		addEntry(BrightSoundStyleDefinition.Theme.GRAY_CLOUD, "Gray Cloud", R.drawable.theme_gray_cloud);
		addEntry(BrightSoundStyleDefinition.Theme.BLUE_GRADIENT, "Blue Gradient", R.drawable.theme_blue_gradient);
		addEntry(BrightSoundStyleDefinition.Theme.RED_WHITE_DOTS, "Red, White Dots", R.drawable.theme_red_white_dots);
		addEntry(BrightSoundStyleDefinition.Theme.CHECK_PATTERN, "Check Pattern", R.drawable.theme_ckeck_pattern);
	}

	/**
	 * Adds to the list and the map together, so every theme that can be paged to has a label and
	 * an image.
	 */
	private void addEntry(BrightSoundStyleDefinition.Theme theme, String name, int imageResId) {
		themeList.add(theme);
		themeToLabelAndImageMap.put(theme, new Pair<String, Integer>(name, imageResId));
	}
	
	/**
	 * Each call builds a new Dialog and rebinds the imageSwitcher and themeTitle fields to that
	 * dialog's views.
	 */
	public void show() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.choose_theme_dialog_layout);
		dialog.setTitle(R.string.choose_theme_dialog_title);
		
		imageSwitcher = (ImageSwitcher) dialog.findViewById(R.id.choose_theme_image_switcher);		
		// The factory supplies the ImageViews the switcher alternates between; the black
		// background fills any space left by FIT_CENTER scaling.
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                ImageView imageView = new ImageView(context);
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true);
                imageView.setLayoutParams(new ImageSwitcher.LayoutParams(
                        ImageSwitcher.LayoutParams.MATCH_PARENT,
                        ImageSwitcher.LayoutParams.WRAP_CONTENT));
                return imageView;
            }
        });
		imageSwitcher.setClickable(true);
		imageSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		themeTitle = (TextView) dialog.findViewById(R.id.choose_theme_theme_title);
		
		Button nextButton = (Button) dialog.findViewById(R.id.choose_theme_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animations are set before switching, so the setImageResource call in
				// updateWidgets plays them. Next slides the new preview in from the left.
				Animation animIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
				Animation animOut = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
				imageSwitcher.setInAnimation(animIn);
				imageSwitcher.setOutAnimation(animOut);
				
				switchTheme(1);
				updateWidgets();
			}
		});

		Button previousButton = (Button) dialog.findViewById(R.id.choose_theme_previous_button);
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Previous uses the app's own animations to slide in the opposite direction.
				Animation animIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
				Animation animOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
				imageSwitcher.setInAnimation(animIn);
				imageSwitcher.setOutAnimation(animOut);
				
				switchTheme(-1);
				updateWidgets();
			}
		});
		
		Button doneButton = (Button) dialog.findViewById(R.id.choose_theme_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The theme is stored first; if that throws, the dialog stays open and the
					// listener is not called.
					BrightSoundOptions.setTheme(da, currentTheme);
					dialog.dismiss();
					// The listener always receives true, even if the chosen theme equals the one
					// stored before.
					listener.changeThemeDialogClosed(true);
				} catch (Exception e) {
					BrightSoundUtil.handleError(context, e, da, true);
				}
			}
		});
		
		updateWidgets();
		dialog.show();
	}

	private void updateWidgets() {
		try {
			// If currentTheme has no map entry, for example a stored theme outside these ten, the
			// views keep whatever they showed before.
			Pair<String, Integer> data = themeToLabelAndImageMap.get(currentTheme);
			if (data != null) {
				imageSwitcher.setImageResource(data.getSecond());
				themeTitle.setText(data.getFirst());
			}
		} catch (Exception e) {
			BrightSoundUtil.handleError(context, e, da);
		}
		
	}

	/**
	 * Wraps at both ends. Example with 10 themes: index 9 + 1 = 10 becomes 0, and index 0 - 1 = -1
	 * becomes 9. A theme not in the list gives indexOf -1, so next lands on 0 and previous (-2)
	 * lands on 9.
	 */
	private void switchTheme(int delta) {
		try {
			int currentIndex = themeList.indexOf(currentTheme);
			int newIndex = currentIndex + delta;
			if (newIndex < 0) {
				newIndex = themeList.size() - 1;
			}
			if (newIndex >= themeList.size()) {
				newIndex = 0;
			}
			currentTheme = themeList.get(newIndex);
		} catch (Exception e) {
			BrightSoundUtil.handleError(context, e, da);
		}
	}
	
	public interface ChangeThemeListener {
		void changeThemeDialogClosed(boolean themeChanged);
	}
}
