/*
 * Builds an equalizer screen in code: a balance slider followed by one slider per band of an
 * equalizer attached to the player's audio session. Each slider change updates the stored current
 * preset and sends it to the service in an intent. onCreate reads the session ID from the service,
 * opens the database, registers a receiver for session changes and collects the band center
 * frequencies. It then loads the saved preset, drops it if its bands do not match, builds the
 * views and moves the sliders to the preset. Slider index 0 is the balance and index n is band
 * n-1, and updateSliders maps preset items to sliders by that position.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.EqualizerPreset;
import de.renlezo.brightsound.bl.EqualizerPresetItem;
import de.renlezo.brightsound.bl.OptionalEqualizer;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.MediaPlayerWithState;
import de.renlezo.generalclasses.android.gui.EasyActionBar;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

import java.util.ArrayList;
import java.util.List;

public class BrightSoundEqualizerActivity extends Activity {
	public static final String ACTION_AUDIO_SESSION_ID_CHANGED = "de.renlezo.brightsound.equalizer.action.ACTION_AUDIO_SESSION_ID_CHANGED";
	public static final String EXTRA_NAME_AUDIO_SESSION_ID = "audioSessionID";

	private EasyActionBar actionBar;
	private BrightSoundDA da;

	/**
	 * Created while the activity is constructed, so it exists before onCreate registers it.
	 * receiverRegistered records whether onPause has something to unregister.
	 */
	private BroadcastReceiver receiver = createReceiver();
	private boolean receiverRegistered = false;
	/**
	 * Zero means no known session; the slider panel and frequency list then fall back to a
	 * temporary player's session.
	 */
	private int currentMediaPlayerAudioSessionID = 0;

	/**
	 * Null means there is no compatible preset; changeBandLevelActionPerformed then creates and
	 * stores a new one on the first slider change.
	 */
	private EqualizerPreset equalizerPreset = null;

	/**
	 * Filled in band order by initCenterFrequencies and again by createSliderPanel.
	 * isCompatibleWith compares the preset against it, and a new preset is created from it.
	 */
	private List<Integer> centerFrequencies = new ArrayList<Integer>();
	private List<SeekBar> sliders = new ArrayList<SeekBar>();
	/**
	 * Set from the equalizer's band level range in createSliderPanel and used as the offset
	 * between band level and slider progress. They stay 0 until then.
	 */
	private short minEQLevel = 0;
	private short maxEQLevel = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Finishing here happens before the receiver is registered, so onPause finds
		// receiverRegistered false and unregisters nothing.
		if (!OptionalEqualizer.isEqualizerSupported()) {
			EasyAndroidGUIUtil.showMessageDialog(BrightSoundEqualizerActivity.this, "Equalizer not supported", "Sorry! The equalizer is only available in Android 2.3 and above.");
			finish();
			return;
		}

		// On a session change the receiver updates this value, but it is read only while the
		// frequency list and slider panel are built below.
		currentMediaPlayerAudioSessionID = BrightSoundService.getCurrentMediaPlayerAudioSessionID();

		try {
			da = new BrightSoundDA(this);
		} catch (Exception ex) {
			EasyAndroidGUIUtil.toast(BrightSoundEqualizerActivity.this, "Error: Cannot access Bright Sound database!", 3000);
			finish();
			return;
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_AUDIO_SESSION_ID_CHANGED);
		registerReceiver(receiver, intentFilter);
		receiverRegistered = true;		
		
		// initCenterFrequencies must run before the compatibility check, because isCompatibleWith
		// tests the loaded preset against the list it fills.
		try {
			initCenterFrequencies();
			equalizerPreset = da.getCurrentEqualizerPreset();
			if (BuildConfig.DEBUG) {
				EasyAndroidLogger.debug("loaded equalizerPreset = " + equalizerPreset);
			}
			if (equalizerPreset != null) {
				if (!equalizerPreset.isCompatibleWith(centerFrequencies)) {
					equalizerPreset = null;
					if (BuildConfig.DEBUG) {
						EasyAndroidLogger.debug("equalizer preset is not compatible!");
					}
				}
			}
		} catch (Exception ex) {
			BrightSoundUtil.handleError(this, ex, da, false);
		}

		// initGUI must come first: updateSliders needs the sliders list and minEQLevel, and both
		// are set while the slider panel is built.
		initGUI();
		updateSliders();
	}
	
	/**
	 * Moves every slider to the preset's value, or to the middle when no compatible preset exists.
	 * SeekBar.setProgress notifies the listener when the value changes, and the listeners ignore
	 * fromUser. So each moved slider also writes its level to the preset and broadcasts it.
	 */
	private void updateSliders() {
		if (BuildConfig.DEBUG) {
			EasyAndroidLogger.debug("1");
		}
		if (equalizerPreset != null) {
			if (!equalizerPreset.isCompatibleWith(centerFrequencies)) {
				equalizerPreset = null;
			}
		}
		if (equalizerPreset == null) {
			if (BuildConfig.DEBUG) {
				EasyAndroidLogger.debug("equalizerPreset is null!");
			}
			// Half the slider range; for a band range of -1500..1500 the max is 3000, progress
			// 1500, which the listener turns back into level 0.
			for (SeekBar slider : sliders) {
				int progress = slider.getMax() / 2;
				slider.setProgress(progress);
			}
		} else {
			// Item i goes to slider i, so the preset's items must list the balance first and then
			// the bands in the equalizer's order.
			for (int index = 0; index < equalizerPreset.getItemsIncludingBalanceItem().size(); index++) {
				EqualizerPresetItem item = equalizerPreset.getItemsIncludingBalanceItem().get(index);
				short bandLevel = item.getBandLevel();
				short minValue = minEQLevel;
				if (item.isBalance()) {
					minValue = EqualizerPreset.BALANCE_MIN_VALUE; 
				}
				// Converts a level to progress by subtracting the slider's lower bound. With
				// minEQLevel -1500, a band level of 300 gives progress 1800. The balance item uses
				// BALANCE_MIN_VALUE as its lower bound instead.
				int progress = bandLevel - minValue;
				SeekBar slider = sliders.get(index);
				slider.setProgress(progress);
			}

		}

	}
	
	/**
	 * Puts a Reset button above the scrolling slider panel. Any exception is wrapped with a GUI
	 * message and handed to handleError with no database.
	 */
	private void initGUI() {
		try {
			LinearLayout layoutMain = new LinearLayout(this);
			layoutMain.setBackgroundColor(BrightSoundConstants.GENERAL_BACKGROUND_COLOR);
			layoutMain.setOrientation(LinearLayout.VERTICAL);
			layoutMain.setPadding(0, 0, 0, 0);
			this.addContentView(layoutMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			Button resetButton = new Button(this);
			resetButton.setText("Reset");
			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetActionPerformed();
				}
			});
			layoutMain.addView(resetButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			View sliderPanel = createSliderPanel();
			layoutMain.addView(sliderPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		} catch (Exception ex) {
			BrightSoundUtil.handleError(this, new Exception("Could not initialize GUI", ex), null, false);
		}
	}
	
	/**
	 * Forwards each action bar button to this activity's playback, home and menu actions. The
	 * sleep action also gets the database, and help does nothing.
	 */
	private BrightSoundActionBarListener createActionBarListener() {
		return new BrightSoundActionBarListener() {
			
			@Override
			public void actionBarSleepActionPerformed() {
				BrightSoundUtil.handleSleepAction(BrightSoundEqualizerActivity.this, da);
				
			}
			
			@Override
			public void actionBarPrevActionPerformed() {
				prevActionPerformed();
				
			}
			
			@Override
			public void actionBarPlayActionPerformed() {
				playActionPerformed();
			}
			
			@Override
			public void actionBarPauseActionPerformed() {
				pauseActionPerformed();
			}
			
			@Override
			public void actionBarNextActionPerformed() {
				nextActionPerformed();
			}
			
			@Override
			public void actionBarLogoClicked() {
				homeActivityActionPerformed();

			}
			
			@Override
			public void actionBarHelpActionPerformed() {
			}
			
			@Override
			public void actionBarMenuActionPerformed() {
				showMenu();
			}
		};
	}
	
	/**
	 * Probes the equalizer for its band layout, much like initCenterFrequencies, and also creates
	 * the views. When no session can be found it shows a dialog and returns the empty scroll view,
	 * so no slider is added.
	 */
	private View createSliderPanel() {
		ScrollView scrollView = new ScrollView(this);
		scrollView.setBackgroundColor(BrightSoundConstants.GENERAL_BACKGROUND_COLOR);
		LinearLayout layoutInverse = new LinearLayout(this); 
		scrollView.addView(layoutInverse, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layoutInverse.setOrientation(LinearLayout.VERTICAL);

			int audioSessionID = currentMediaPlayerAudioSessionID;
			// Starts a fresh list so the frequencies are recorded again in the same band order as
			// the sliders created below.
			centerFrequencies = new ArrayList<Integer>();
			
			MediaPlayerWithState mediaPlayer = null;

			// With no playback session, a temporary player supplies a session ID so the band
			// layout can still be read; it is released once the bands are read.
			if (audioSessionID == 0) {
				mediaPlayer = new MediaPlayerWithState(null, null);
				try {
					audioSessionID = mediaPlayer.getAudioSessionId();
				} catch (Exception ex) {
					BrightSoundUtil.handleError(this, new Exception("Could not initialize GUI", ex), null, false);
				}
			}
			if (audioSessionID == 0) {
				EasyAndroidGUIUtil.showMessageDialog(BrightSoundEqualizerActivity.this, "Cannot access equalizer", "The equalizer could not be accessed. Please (re)start playback and try again");
				if (mediaPlayer != null) {
					try {
						mediaPlayer.release();
					} catch (Exception ex) {
						//ignored
					}
				}
				return scrollView;
			}
						
			// Added before any band slider, so the balance slider takes index 0 in sliders and
			// band i takes index i+1.
			addBalanceSlider(layoutInverse);
	
			OptionalEqualizer equalizer = new OptionalEqualizer(0, audioSessionID);
			equalizer.setEnabled(true);
	
	
			short numberOfBands = equalizer.getNumberOfBands();
	
			// One range serves every band. The labels divide by 100 with integer division, so
			// -1500 shows as "-15 dB".
			minEQLevel = equalizer.getBandLevelRange()[0];
			maxEQLevel = equalizer.getBandLevelRange()[1];

			for (short i = 0; i < numberOfBands; i++) {
				TextView freqTextView = new TextView(this);
				freqTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
				int centerFrequency = equalizer.getCenterFreq(i);
				// Integer division by 1000, so 60000 is labelled "60 Hz" and any remainder is
				// dropped.
				freqTextView.setText((centerFrequency/1000) + " Hz");
				centerFrequencies.add(centerFrequency);
				layoutInverse.addView(freqTextView);
	
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
	
				TextView minDbTextView = new TextView(this);
				minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				minDbTextView.setText((minEQLevel/100) + " dB");
	
				TextView maxDbTextView = new TextView(this);
				maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				maxDbTextView.setText((maxEQLevel/100) + " dB");
	
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
				layoutParams.weight = 1;
	
				SeekBar bar = new SeekBar(this); 
				sliders.add(bar);
				
				bar.setLayoutParams(layoutParams);
				// The slider spans the whole level range from 0. With -1500..1500 the max is 3000,
				// and the current level 0 gives progress 1500.
				bar.setMax(maxEQLevel - minEQLevel);
				bar.setProgress(equalizer.getBandLevel(i) - minEQLevel);
	
				// A final copy of the loop index, since the listener created in this iteration
				// must keep its own band number.
				final short band = i;
				
				bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					// Adds minEQLevel back to get the level: progress 2000 with minEQLevel -1500
					// gives 500. The band is shifted by one because band 0 stands for the balance.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// band 0 is the balance, equalizer bands start at 1
						changeBandLevelActionPerformed((short)(band+1), (short)(progress + minEQLevel));
					}
				});
				
				row.addView(minDbTextView);
				row.addView(bar);
				row.addView(maxDbTextView);
	
				layoutInverse.addView(row);        
			}
			
			// Releases only the temporary player made in this method; a player that belongs to
			// playback is never touched.
			if (mediaPlayer != null) {
				try {
					mediaPlayer.release();
				} catch (Exception ex) {
					//ignored
				}
			}
			
		return scrollView;
	}
	
	/**
	 * Does the same session probing as createSliderPanel but records only the center frequencies.
	 * onCreate uses them to judge the saved preset before any view exists.
	 */
	private void initCenterFrequencies() {
			int audioSessionID = currentMediaPlayerAudioSessionID;
			centerFrequencies = new ArrayList<Integer>();
			
			MediaPlayerWithState mediaPlayer = null;

			if (audioSessionID == 0) {
				mediaPlayer = new MediaPlayerWithState(null, null);
				try {
					audioSessionID = mediaPlayer.getAudioSessionId();
				} catch (Exception ex) {
					BrightSoundUtil.handleError(this, new Exception("Could not initialize GUI", ex), null, false);
				}
			}
			if (audioSessionID == 0) {
				EasyAndroidGUIUtil.showMessageDialog(BrightSoundEqualizerActivity.this, "Cannot access equalizer", "The equalizer could not be accessed. Please (re)start playback and try again");
				if (mediaPlayer != null) {
					try {
						mediaPlayer.release();
					} catch (Exception ex) {
						//ignored
					}
				}
			}
						
			// Asked for its bands only so their center frequencies can be read, in band index
			// order.
			OptionalEqualizer equalizer = new OptionalEqualizer(0, audioSessionID);
			equalizer.setEnabled(true);
	
	
			short numberOfBands = equalizer.getNumberOfBands();
			
			for (short i = 0; i < numberOfBands; i++) {
				int centerFrequency = equalizer.getCenterFreq(i);
				centerFrequencies.add(centerFrequency);
			}
			// the temporary player was needed only for its session
			if (mediaPlayer != null && audioSessionID != 0) {
				try {
					mediaPlayer.release();
				} catch (Exception ex) {
					//ignored
				}
			}
	}

	/**
	 * Builds the labelled left/right row and appends its slider to sliders. Called before the band
	 * sliders, so it gets index 0.
	 */
	private void addBalanceSlider(LinearLayout layoutInverse) {
		TextView freqTextView = new TextView(this);
		freqTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		freqTextView.setText("Balance");
		layoutInverse.addView(freqTextView);

		LinearLayout row = new LinearLayout(BrightSoundEqualizerActivity.this);
		row.setOrientation(LinearLayout.HORIZONTAL);

		TextView minDbTextView = new TextView(BrightSoundEqualizerActivity.this);
		minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		minDbTextView.setText(" left ");

		TextView maxDbTextView = new TextView(BrightSoundEqualizerActivity.this);
		maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		maxDbTextView.setText(" right ");

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		layoutParams.weight = 1;

		SeekBar bar = new SeekBar(BrightSoundEqualizerActivity.this); 
		sliders.add(bar);
		
		bar.setLayoutParams(layoutParams);
		
		// Progress is the balance minus BALANCE_MIN_VALUE, so the slider's 0 is BALANCE_MIN_VALUE
		// and its max is BALANCE_MAX_VALUE.
		bar.setMax(EqualizerPreset.BALANCE_MAX_VALUE - EqualizerPreset.BALANCE_MIN_VALUE);
		if (equalizerPreset != null) {
			// getBalanceAsShort receives the center value as its argument. With no preset the
			// slider starts at the center offset.
			short balanceNew = equalizerPreset.getBalanceAsShort(EqualizerPreset.BALANCE_CENTER_VALUE) ;
			int progress = balanceNew - EqualizerPreset.BALANCE_MIN_VALUE;
			bar.setProgress(progress);
			if (BuildConfig.DEBUG) {
				EasyAndroidLogger.debug("balance = " + balanceNew + ", progress = " + progress + " of " + bar.getMax());
			}
		} else {
			bar.setProgress(EqualizerPreset.BALANCE_CENTER_VALUE - EqualizerPreset.BALANCE_MIN_VALUE);
		}
		
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Band 0 tells changeBandLevelActionPerformed and the preset that this is the
				// balance, not an equalizer band.
				changeBandLevelActionPerformed((short)(0), (short)(progress + EqualizerPreset.BALANCE_MIN_VALUE));
			}
		});
		
		row.addView(minDbTextView);
		row.addView(bar);
		row.addView(maxDbTextView);

		layoutInverse.addView(row);
	}
	
	/**
	 * Back goes to the main activity through the same path as the logo, not to whatever lies below
	 * on the back stack.
	 */
	@Override
	public void onBackPressed() {
		homeActivityActionPerformed();
	}
	/**
	 * Sets the main screen's option to ignore intent data, then starts it and finishes this
	 * activity. A failure to save the option is reported but does not stop the navigation.
	 */
	private void homeActivityActionPerformed() {
		try {
			BrightSoundOptions.setAndroidBugWorkaroundIgnoreDataInIntent(da, true);
		} catch (Exception ex) {
			BrightSoundUtil.handleError(this, ex, da);
		}
		Intent mainIntent = new Intent(this, BrightSoundMainActivity.class);
		startActivity(mainIntent);
		finish();
	}
	
	private void playActionPerformed() {
		// Each playback button sends its action to the service inside this package; the service
		// does the work.
		Intent intent = new Intent(BrightSoundService.ACTION_PLAY).setPackage(getPackageName());
		startService(intent);
	}

	private void pauseActionPerformed() {
		Intent intent = new Intent(BrightSoundService.ACTION_PAUSE).setPackage(getPackageName());
		startService(intent);
	}

	private void nextActionPerformed() {
		Intent intent = new Intent(BrightSoundService.ACTION_NEXT).setPackage(getPackageName());
		startService(intent);
	}

	private void prevActionPerformed() {
		Intent intent = new Intent(BrightSoundService.ACTION_PREV).setPackage(getPackageName());
		startService(intent);
	}
	
	private BroadcastReceiver createReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onInternalBroadcastReceive(context, intent);
			}
		};
	}

	/**
	 * A session change only stores the new ID and shows its value in a toast. Any other action, or
	 * a null intent, shows a toast and changes nothing.
	 */
	private void onInternalBroadcastReceive(Context context, Intent intent) {
		if (intent != null) {
			if (ACTION_AUDIO_SESSION_ID_CHANGED.equals(intent.getAction())) {
				EasyAndroidGUIUtil.toast(BrightSoundEqualizerActivity.this, "ACTION_AUDIO_SESSION_ID_CHANGED:" + intent.getIntExtra(EXTRA_NAME_AUDIO_SESSION_ID, 0), 2000);
				currentMediaPlayerAudioSessionID = intent.getIntExtra(EXTRA_NAME_AUDIO_SESSION_ID, 0);
			} else {
				EasyAndroidGUIUtil.toast(BrightSoundEqualizerActivity.this, "Unknown action:" + intent.getAction(), 2000);
			}
		} else {
			EasyAndroidGUIUtil.toast(BrightSoundEqualizerActivity.this, "onInternalBroadcastReceive (intent empty)", 2000);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same menu as the action bar menu button and consumes the
		// event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showMenu() {
		try {
			List<Pair<Bitmap, String>> optionsList = new ArrayList<Pair<Bitmap, String>>();
			optionsList.add(new Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(getResources(), R.drawable.mail), "Send Questions/Feedback To Developer"));
			EasyAndroidGUIUtil.showSelectImageAndStringDialog(this, "Menu", optionsList, 0.6, 0.6, new EasyAndroidGUIUtil.SelectStringDialogListener() {
				
				@Override
				public void okActionPerformed(String selectedItemText) {
					// The selection is matched by its label text, so this string must equal the
					// one added to optionsList.
					if ("Send Questions/Feedback To Developer".equals(selectedItemText)) {
						BrightSoundUtil.sendMailToDeveloper(BrightSoundEqualizerActivity.this, da);
					}
				}
				
				@Override
				public void cancelActionPerformed() {
				}
			});
		} catch (Exception ex) {
			BrightSoundUtil.handleError(this, ex, da);
		}
	}
	
	/**
	 * Receives band 0 for balance and band n+1 for equalizer band n. An incompatible preset is
	 * dropped first, and a missing one is created from centerFrequencies and stored as current
	 * before the change is applied. The broadcast still runs after a failed change.
	 */
	private void changeBandLevelActionPerformed(short band, short level) {
		if (equalizerPreset != null) {
			if (!equalizerPreset.isCompatibleWith(centerFrequencies)) {
				equalizerPreset = null;
			}
		}
		if (equalizerPreset == null) {
			equalizerPreset = EqualizerPreset.createNewCurrentPreset(centerFrequencies);
			try {
				da.setCurrentEqualizerPreset(equalizerPreset);
			} catch (Exception ex) {
				BrightSoundUtil.handleError(this, ex, da, true);
			}
		}
		try {
			if (band == 0) {
				if (BuildConfig.DEBUG) {
					EasyAndroidLogger.debug("changing balance to " + level);
				}
			}
			// The database is passed in, so the change is applied to the preset together with the
			// database.
			equalizerPreset.changeBandLevel(band, level, da);
		} catch (Exception ex) {
			BrightSoundUtil.handleError(this, ex, da, true);
		}
		broadcastEqualizerPreset();
	}
	
	private void broadcastEqualizerPreset() {
		try {
			// Sends the whole preset to the service, scoped to this package. If no preset exists
			// the intent goes without the extra.
			Intent intent = new Intent(BrightSoundService.ACTION_EQUALIZER_CHANGED).setPackage(getPackageName());
			if (equalizerPreset != null) {
				intent.putExtra("equalizerPreset", equalizerPreset);
			}
			startService(intent);
		} catch (Exception ex) {
			BrightSoundUtil.handleError(this, ex, da, true);
		}
		
	}
	
	/**
	 * Sets every slider, including the balance, to half its max. Because setProgress notifies the
	 * listeners, each slider that moves is written to the preset and broadcast.
	 */
	private void resetActionPerformed() {
		for (SeekBar slider : sliders) {
			int progress = slider.getMax() / 2;
			slider.setProgress(progress);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The flag is cleared after unregistering, so a second onPause skips unregisterReceiver; a
	 * failure is only logged.
	 */
	@Override
	protected void onPause() {
		try {
			if (receiverRegistered) {
				unregisterReceiver(receiver);
			}
			receiverRegistered = false;
		} catch (Exception ex) {
			BrightSoundUtil.logWarning(this, ex);
		}
		super.onPause();
	}
}
