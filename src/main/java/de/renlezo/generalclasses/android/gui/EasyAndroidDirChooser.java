/*
 * Activity that lets the user browse external storage and return a chosen directory. onCreate
 * checks that the storage is mounted, starts at its root and fills the list; each rebuild puts the
 * navigation entries before the sorted entry names of currentDir. Tapping a directory opens it,
 * the up entry goes to the parent, and the OK entry or a long press ends the activity with the
 * current directory in the result intent.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Dialog, um ein Verzeichnis zu w&auml;hlen.
 * Um diesen Dialog nutzen zu k&ouml;nnen, muss folgendes in die manifest Datei eingebaut werden:
<pre>
{@code
	<activity
		android:name=".EasyAndroidDirChooser" 
		android:label="@string/app_name" >
		<intent-filter>
			<action android:name="android.intent.action.MAIN" />
			<category android:name="android.intent.category.LAUNCHER" />
		</intent-filter>
	</activity>
	
	<uses-permission android:name="android.permission.READ_EXTERNAL_STORAGE" />
};
</pre>
 * 
 */
public class EasyAndroidDirChooser extends ListActivity {
	  /**
	   * The directory being listed; it cannot move above the storage root because the up entry is
	   * hidden there.
	   */
	  private File currentDir = null;
	/**
	 * Marker rows; clicks are compared against them before being treated as file names.
	 */
	private static final String UP_DIR_STIRNG = "<UP>";
	private static final String OK_DIR_STIRNG = "<OK>";

	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setTitle("Select Dir");

	    String state = 	Environment.getExternalStorageState();
	    
	    // Any state other than mounted shows an error and closes the activity.
	    if (!Environment.MEDIA_MOUNTED.equals(state)) {
	      handleError(this, "No media card");
	      finish();
	      return;
	    }
	   
	   this.currentDir = Environment.getExternalStorageDirectory();
	   updateList();
	   // the list view takes its rows' long presses itself
	   getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		    	return longClickActionPerformed();
		      }
		    });
	}

	private void updateList() {
	    setTitle("" + this.currentDir);

		List<Object> names = new ArrayList<Object>();
		// At the root neither marker is shown, so a tap cannot pick the root; only a long press
		// returns it.
		if (!Environment.getExternalStorageDirectory().equals(currentDir)){
			names.add(UP_DIR_STIRNG);
		}
		if (!Environment.getExternalStorageDirectory().equals(currentDir)){
			names.add(OK_DIR_STIRNG);
		}
	    
	    // File.list gives names in no set order, so they are sorted alphabetically before display.
	    List<String> currentDirNames = new ArrayList<String>(Arrays.asList(currentDir.list()));
	    Collections.sort(currentDirNames);
	    names.addAll(currentDirNames);
	    
	    ArrayAdapter<Object> directoryList = new ArrayAdapter<Object>(this,
	        android.R.layout.simple_list_item_1, names);
	      setListAdapter(directoryList);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);

	    Object selectedObject = l.getItemAtPosition(position);
	    if (UP_DIR_STIRNG.equals(selectedObject)){
			currentDir = currentDir.getParentFile();
		    updateList();
		    return;
	    }
	    if (OK_DIR_STIRNG.equals(selectedObject)){
	    	setResult(Activity.RESULT_OK, getIntent().putExtra("", "" + this.currentDir));
	    	finish();
	    }
	    
	    // The row text is resolved against currentDir; plain files and unreadable folders leave
	    // the listing unchanged.
	    File clickedFile = new File(currentDir, "" + selectedObject);

	    // a folder that cannot be listed is not opened
	    if (clickedFile.isDirectory() && clickedFile.list() != null) {
	      currentDir = clickedFile;
	      updateList();
	    }
	}
	
	/**
	 * Static so any context can show it; the OK button has no listener and only closes the dialog.
	 */
	public static void handleError(Context context, String message) {
	    AlertDialog ad = new AlertDialog.Builder(context).create();
	    ad.setTitle("Error");
	    ad.setMessage(message);
	    ad.setButton("OK",(DialogInterface.OnClickListener)null);
	    ad.show();
	}

	/**
	 * @return true wenn es verarbeitet wurde
	 */
	@SuppressWarnings("static-access")
	private boolean longClickActionPerformed() {
    	// Returns the directory being listed, whichever row was pressed.
    	setResult(Activity.RESULT_OK, getIntent().putExtra("", this.currentDir));
    	finish();
    	return true;
	}

}
