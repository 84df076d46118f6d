package de.renlezo.brightsound.bl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.ui.ImportXSPFListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

import java.io.File;

/**
 * Imports an XSPF playlist file on a background thread, then on the UI thread passes the resulting
 * audio collection id to the listener, closes the progress dialog and shows an error or success
 * message.
 */
public class ImportXSPFTask extends AsyncTask<Object, Object, Exception>{

	private ProgressDialog dialog;
	private File file;
	private BrightSoundDA da;
	private Activity activity;
	private ImportXSPFListener listener;
	/**
	 * Set in doInBackground only when the import returns, and read in onPostExecute; it stays 0
	 * when the import throws.
	 */
	private long audioCollectionID;
	
	public ImportXSPFTask(ProgressDialog dialog, Activity activity, File file, BrightSoundDA da, ImportXSPFListener listener){
		this.dialog = dialog;
		this.activity = activity;
		this.listener = listener;
		this.file = file;
		this.da = da;
		
	}
	
	@Override
	protected Exception doInBackground(Object... paramsTemp) {
		try {
			audioCollectionID = XSPF.importFromXSPF(this.activity, this.da, file);
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	
	@Override
	protected void onPostExecute(Exception error) {
		// The listener is called on failure too, and then receives 0.
		this.listener.xspfImportFinished(this.audioCollectionID);
		dialog.dismiss();
		if (error != null){
			BrightSoundUtil.handleError(activity, new Exception("Could not import playlist", error), da, true);				
		} else {
			EasyAndroidGUIUtil.showMessageDialog(activity, "Import XSPF done", "The import has finished successfully");
		}
	}
	

}
