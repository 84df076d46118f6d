/*
 * Acts as a short-lived entry point for VIEW intents on audio files. It rebuilds the incoming
 * intent as an explicit one for BrightSoundMainActivity, keeping the action and using a file URI
 * made from the data path. Before starting it, the file's absolute path is saved in the options as
 * the AUDIO_FILE item to open. The finally block ends this activity on every path, including the
 * early returns and errors.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundOptions.ItemToOpenType;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.File;

/**
 * Forwards a view intent for an audio file to the main activity and finishes.
 */
public class BrightSoundOpenFileActivity extends Activity {


    @Override
    protected void onResume() {
        super.onResume();
        // The whole incoming intent is written between rows of parentheses only in debug builds.
        if (BuildConfig.DEBUG){BrightSoundUtil.logDebug(this, "BrightSoundOpenFileActivity: onResume()" + ". \n" + EasyUtil.repeat("(", 80) + "\nIntent: \n" + EasyAndroidUtil.toString(getIntent()) + "\n" + EasyUtil.repeat(")", 80));}

        openMainActivityWithSameIntent();
    }

    private void openMainActivityWithSameIntent() {
        try {
            Intent openFileIntent = getIntent();
            if (openFileIntent == null) {
                return;
            }
            String action = openFileIntent.getAction();
            if (action == null) {
                return;
            }
            if (!action.equals("android.intent.action.VIEW")) {
                return;
            }
            Uri uriForOpenFile = openFileIntent.getData();
            if (uriForOpenFile != null) {
                // Only the path part of the URI is used, and it is rebuilt below as a file URI.
                // Intents without data start nothing.
                File file = new File(uriForOpenFile.getPath());

                openFileIntent = new Intent(this, BrightSoundMainActivity.class);
                openFileIntent.setAction(action);
                uriForOpenFile = Uri.fromFile(file);
                openFileIntent.setData(uriForOpenFile);
                try{
                    BrightSoundDA da = new BrightSoundDA(this);
                    BrightSoundOptions.setMainActivityParameterItemToOpen(da, ItemToOpenType.AUDIO_FILE, file.getAbsolutePath());
                }catch(Exception e){
                    // A failure to store the option is reported, but startActivity below still
                    // runs.
                    BrightSoundUtil.handleError(this, e, null, true);
                }
                startActivity(openFileIntent);
            }

        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, null);
        } finally {
            BrightSoundOpenFileActivity.this.finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (BuildConfig.DEBUG){BrightSoundUtil.logDebug(this, "BrightSoundOpenDirActivity: onPause()");}
    }

}
