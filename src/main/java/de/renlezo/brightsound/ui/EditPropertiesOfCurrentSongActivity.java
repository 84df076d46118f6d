/*
 * Trampoline activity with no lasting UI. On resume it marks the currently playing item as the one
 * to edit, then launches the edit-properties intent, or falls back to the main activity when no
 * intent is obtained. It finishes itself on every path.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

public class EditPropertiesOfCurrentSongActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGUI();
	}

	/**
	 * This placeholder label is visible only until onResume finishes the activity.
	 */
	private void initGUI() {
		TextView label = EasyAndroidGUIUtil.createTextView(this, "EditPropertiesOfCurrentSongActivity");
		addContentView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = null;
		try {
			// Returns false when nothing is playing; the activity then closes without launching
			// anything.
			boolean itemToEditSet = CommonAudioData.tryToSetItemToEditPropertiesToCurrentPlayedItem(this);
			if (!itemToEditSet) {
				EasyAndroidGUIUtil.toast(this, "There is no current played item", 2000);
				this.finish();
				return;
			}
			// Any exception above leaves intent null, so the fallback branch below runs.
			intent = BrightSoundUtil.getEditSongPropertiesIntent(this);
		} catch (Exception e) {
			BrightSoundUtil.logError(e);
		}
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("intent = " + intent);

		// A null intent is reported as the editing app not being installed, and the user is sent
		// to the main screen instead.
		if (intent != null) {
			startActivity(intent);
		} else {
			EasyAndroidGUIUtil.toast(this, "Bright Playlist Maker not installed", 2000);
			Intent myIntent = new Intent(this, BrightSoundMainActivity.class);
			startActivity(myIntent);
		}
		this.finish();
		
	}
	
}
