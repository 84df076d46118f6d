/*
 * Exports an audio collection as an XSPF playlist file on a background thread and reports the
 * outcome on the UI thread, closing the progress dialog in both cases.
 */
package de.renlezo.brightsound.bl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

import java.io.File;

public class ExportXSPFTask extends AsyncTask<Object, Object, Exception>{

	private ProgressDialog dialog;
	private File file;
	private AudioCollection audioCollection;
	private BrightSoundDA da;
	private Activity activity;

	public ExportXSPFTask(ProgressDialog dialog, Activity activity, File file, BrightSoundDA da, AudioCollection audioCollection){
		this.dialog = dialog;
		this.activity = activity;
		this.file = file;
		this.da = da;
		this.audioCollection = audioCollection;
	}
	
	@Override
	protected Exception doInBackground(Object... params) {
		try {
			XSPF.exportAsXSPF(activity, audioCollection, file);
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	
	@Override
	protected void onPostExecute(Exception error) {
		// The dialog is dismissed before the error handling or the success dialog runs.
		dialog.dismiss();
		if (error != null){
			BrightSoundUtil.handleError(activity, new Exception("Could not export playlist", error), da, true);				
		} else {
			EasyAndroidGUIUtil.showMessageDialog(activity, "Export to XSPF done", "The export has finished successfully");
		}
	}
	

}
