/*
 * Imports application data from a file on a background thread, then on the UI thread tells the
 * listener whether it failed or finished and closes the progress dialog.
 */
package de.renlezo.brightsound.bl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.renlezo.brightsound.db.BrightSoundDA;

import java.io.File;

public class ImportDataTask extends AsyncTask<Object, Object, Exception>{

	private ProgressDialog dialog;
	private File file;
	private BrightSoundDA da;
	private Activity activity;
	private ImportDataTaskListener listener;
	
	public ImportDataTask(ProgressDialog dialog, Activity activity, File file, BrightSoundDA da, ImportDataTaskListener listener){
		this.dialog = dialog;
		this.activity = activity;
		this.file = file;
		this.da = da;
		this.listener = listener;
		
	}
	
	@Override
	protected Exception doInBackground(Object... paramsTemp) {
		try {
			BrightSoundDataImportExport.importData(this.activity, this.da, file);
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	
	@Override
	protected void onPostExecute(Exception error) {
		// The listener is notified before the progress dialog is dismissed.
		if (error != null){
			this.listener.importTaskFailed(error);
		} else {
			this.listener.importTaskFinished();
		}
		dialog.dismiss();
	}
	

}
