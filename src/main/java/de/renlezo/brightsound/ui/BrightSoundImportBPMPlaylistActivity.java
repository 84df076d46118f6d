/*
 * Acts as a short-lived entry point that only passes on the custom "ImportBPMPlaylistAction"
 * intent. Each time it resumes, it rebuilds the intent as an explicit one for
 * BrightSoundMainActivity with a file URI. It also saves the file path in the options as the item
 * to open, of type IMPORT_BPM_PLAYLIST, so the main activity can find it. The finally block ends
 * this activity on every path, including the early returns and errors.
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
 * Forwards an import-BPM-playlist intent to the main activity and finishes.
 */
public class BrightSoundImportBPMPlaylistActivity extends Activity {


    @Override
    protected void onResume() {
        super.onResume();
        if (BuildConfig.DEBUG){BrightSoundUtil.logDebug(this, "BrightSoundImportBPMPlaylistActivity: onResume()" + ". \n" + EasyUtil.repeat("(", 80) + "\nIntent: \n" + EasyAndroidUtil.toString(getIntent()) + "\n" + EasyUtil.repeat(")", 80));}

        openHomeActivityWithSameIntent();
    }

    private void openHomeActivityWithSameIntent() {
        try {
            Intent openDirIntent = getIntent();
            if (openDirIntent == null) {
                return;
            }
            String action = openDirIntent.getAction();
            
            if (BuildConfig.DEBUG){BrightSoundUtil.logDebug(this, "BrightSoundImportBPMPlaylistActivity: openHomeActivityWithSameIntent: action = >>" + action + "<<");}
            if (action == null) {
                return;
            }
            if (!action.equals("de.renlezo.brightsound.ImportBPMPlaylistAction")) {
                return;
            }
            // Without a data URI nothing is started, but the finally block still finishes the
            // activity.
            Uri uriForOpenDir = openDirIntent.getData();
            if (uriForOpenDir != null) {
                // Only the path part of the incoming URI is kept. Uri.fromFile then rebuilds it as
                // a file URI, whatever scheme came in.
                File file = new File(uriForOpenDir.getPath());

                openDirIntent = new Intent(this, BrightSoundMainActivity.class);
                openDirIntent.setAction(action);
                uriForOpenDir = Uri.fromFile(file);
                if (BuildConfig.DEBUG){BrightSoundUtil.logDebug(this, "BrightSoundImportBPMPlaylistActivity: openHomeActivityWithSameIntent fileUri = '" + uriForOpenDir + "'");}
                openDirIntent.setData(uriForOpenDir);
                try{
                    BrightSoundDA da = new BrightSoundDA(this);
                    BrightSoundOptions.setMainActivityParameterItemToOpen(da, ItemToOpenType.IMPORT_BPM_PLAYLIST, file.getAbsolutePath());
                }catch(Exception e){
                    BrightSoundUtil.handleError(this, e, null, true);
                }
                startActivity(openDirIntent);
            }

        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, null);
        } finally {
            BrightSoundImportBPMPlaylistActivity.this.finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (BuildConfig.DEBUG){BrightSoundUtil.logDebug(this, "BrightSoundOpenDirActivity: onPause()");}
    }

}
