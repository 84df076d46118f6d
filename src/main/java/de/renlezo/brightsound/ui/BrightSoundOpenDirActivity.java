/*
 * Catches VIEW intents and sends BrightSoundMainActivity to the folder that holds the given file
 * rather than the file itself. The folder's path is also saved in the options as a DIR item to
 * open, and the forwarded intent carries it as a file URI. The finally block ends this activity on
 * every path, including the early returns and errors.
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

import java.io.File;

/**
 * Forwards a view intent to the main activity, opening the parent directory of the given file, and finishes.
 */
public class BrightSoundOpenDirActivity extends Activity {


    @Override
    protected void onResume() {
        super.onResume();

        openHomeActivityWithSameIntentButForParentFile();
    }

    private void openHomeActivityWithSameIntentButForParentFile() {
        try {
            Intent openDirIntent = getIntent();
            if (openDirIntent == null) {
                return;
            }
            String action = openDirIntent.getAction();
            if (action == null) {
                return;
            }
            if (!action.equals("android.intent.action.VIEW")) {
                return;
            }
            Uri uriForOpenDir = openDirIntent.getData();
            if (uriForOpenDir != null) {
                File file = new File(uriForOpenDir.getPath());

                openDirIntent = new Intent(this, BrightSoundMainActivity.class);
                openDirIntent.setAction(action);
                // For example "/a/b/song.mp3" becomes "/a/b". A path with no parent gives null
                // here, which makes Uri.fromFile throw; the outer catch reports it and the finally
                // block still finishes.
                file = file.getParentFile();
                uriForOpenDir = Uri.fromFile(file);
                openDirIntent.setData(uriForOpenDir);
                try{
                    BrightSoundDA da = new BrightSoundDA(this);
                    BrightSoundOptions.setMainActivityParameterItemToOpen(da, ItemToOpenType.DIR, file.getAbsolutePath());
                }catch(Exception e){
                    BrightSoundUtil.handleError(this, e, null, true);
                }
                startActivity(openDirIntent);
            }

        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, null);
        } finally {
            BrightSoundOpenDirActivity.this.finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (BuildConfig.DEBUG){BrightSoundUtil.logDebug(this, "BrightSoundOpenDirActivity: onPause()");}
    }

}
