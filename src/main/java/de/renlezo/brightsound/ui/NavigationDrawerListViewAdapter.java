/*
 * Renders navigation drawer rows from (icon resource id, label) pairs. Each row shows its icon and
 * label in the main font, the row at selectedIndex gets the highlight colour, and taps on the
 * options button of rows from index 2 onward go to the listener with the row index.
 */
package de.renlezo.brightsound.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renlezo.brightsound.R;

import java.util.List;

public class NavigationDrawerListViewAdapter extends ArrayAdapter<Pair<Integer, String>>{
	private Context context;
	private List<Pair<Integer, String>> items;
	private NavigationDrawerListViewAdapterListener listener;
	
	private int IMAGE_VIEW_ID = android.R.id.icon1;
	private int TEXT_VIEW_ID = android.R.id.text1;
	private int OPTIONS_BUTTON_ID = R.id.navigation_drawer_options_button;
	
	/**
	 * Fixed at construction; showing a different selection needs a new adapter.
	 */
	private int selectedIndex;
	
	public NavigationDrawerListViewAdapter(Context context, List<Pair<Integer, String>> items, int selectedIndex, NavigationDrawerListViewAdapterListener listener) {
		super(context, R.layout.navigation_drawer_item, items);
		this.items = items;
		this.context = context;
		this.selectedIndex = selectedIndex;
		this.listener = listener;
    }
	
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutResId = R.layout.navigation_drawer_item;
		// convertView is not reused, so every call inflates a fresh row and none carries state
		// from an earlier one.
		View rowView = inflater.inflate(layoutResId, parent, false);
		Integer img = items.get(index).first;

		ImageView imageView = (ImageView) rowView.findViewById(IMAGE_VIEW_ID);
		// A null icon hides the view with INVISIBLE, not GONE, so the space stays and labels
		// remain aligned.
		if (img != null) {
			imageView.setImageResource(img);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}
		
		TextView textView = (TextView) rowView.findViewById(TEXT_VIEW_ID);
		// May be null; the layout's default typeface is kept then.
		Typeface mainFont = BrightSoundStyleDefinition.getMainFont();
		if (mainFont != null) {
			textView.setTypeface(mainFont);
		}
		textView.setText(items.get(index).second);

		// Only the selected row gets a background set; the others keep the layout's background.
		if (index == selectedIndex) {
			rowView.setBackgroundColor(BrightSoundStyleDefinition.getListViewSelectedItemBackgroundColor());
		}
		
		final ImageView optionsButton = (ImageView) rowView.findViewById(OPTIONS_BUTTON_ID);
		// Rows 0 and 1 get no options action, and their button is hidden but keeps its space. The
		// index passed on is the position in items.
		if (index >= 2) {
			optionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.navigationDrawerOptionsButtonClicked(index, optionsButton);
				}
			});
		} else {
			optionsButton.setVisibility(View.INVISIBLE);
		}
		
		return rowView;
	}

	public interface NavigationDrawerListViewAdapterListener {
		void navigationDrawerOptionsButtonClicked(int index, View button);
	}
}
