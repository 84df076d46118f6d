/*
 * Opens the app's SQLite database, building it from a raw SQL resource on creation and applying a
 * migration resource on an upgrade from version 1 to 2. dbOK records the outcome: null before
 * anything ran, false after a failed script, true after a successful script or a plain open. A
 * failed script keeps its exception for getException() and is rethrown wrapped, so the open itself
 * fails.
 */
package de.renlezo.brightsound.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.db.EasyAndroidDB;

public class BrightSoundSQLOpenHelper extends SQLiteOpenHelper {
	private Exception exception = null;
	private Boolean dbOK = null;
	private Resources resources;

	public BrightSoundSQLOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		resources = context.getResources();
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("after calling super()");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Only fills in an unset flag, so an earlier false from a failed script is never turned
		// into true here.
		if (dbOK == null){
			dbOK = true;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("onCreate called");
		migrateDB(db, R.raw.init_db);
	}
	
	private void migrateDB(SQLiteDatabase db, int rawResName) {
		try {
			EasyAndroidDB.createDB(db, resources, rawResName);
			dbOK = true;
		} catch (Exception e) {
			dbOK = false;
			EasyAndroidLogger.error(e);
			exception = e;
			e.printStackTrace();
			// thrown on, so the open helper's transaction rolls back and the version stays as it was
			throw new RuntimeException(e);
		}
	}
	
	public Exception getException(){
		return exception;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("onUpdate called. oldVersion = " + oldVersion + ", newVersion = " + newVersion);
		if (oldVersion == 1 && newVersion == 2){
			migrateDB(db, R.raw.migrate_db_from_1_to_2);
		}else{
			//default
			onCreate(db);
		}
	}
	
	public boolean isDatabaseOK(){
		// The null check avoids unboxing null; a helper whose database was never opened reports
		// false.
		return dbOK != null && dbOK;
	}

}
