/*
 * Static helper that runs a content-provider query through the given activity's ContentResolver,
 * passing every argument through unchanged and returning the resulting Cursor to the caller.
 */
package de.renlezo.brightsound.db;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

public class BSDBUtil {
	
	public static Cursor query(Activity parentActivity, Uri uri, String[] projections, String selection, String[] args, String sort){
        return parentActivity.getContentResolver().query(
        		uri,
        		projections,
                selection, 
                args, 
                sort);
	}

}
