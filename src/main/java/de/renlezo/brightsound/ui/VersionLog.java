/*
 * Detects a version change by comparing the app's version string with the contents of
 * currentVersion.dat in the application directory. It also shows the bundled version log in a web
 * view dialog. saveCurrentVersionInfo writes the same string that isNewVersion compares against,
 * so once it has run, isNewVersion returns false until the version string changes.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.content.Context;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.bl.EasyFile;

import java.io.File;

public class VersionLog {
	
	/**
	 * A missing file counts as a new version. The comparison is exact, so any extra character such
	 * as a trailing newline also counts as a change; the bytes are decoded with the platform
	 * default charset.
	 */
	public static boolean isNewVersion(Context context) throws Exception {
		File currentVersionFile = getCurrentVersionFile(context);
		if (!currentVersionFile.exists()) {
			return true;
		}
		String fileData = new String(EasyFile.readFile(currentVersionFile));
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("data = >>" + fileData + "<<");
		return !BrightSoundUtil.getVersionString(context).equals(fileData);
	}
	
	public static void saveCurrentVersionInfo(Context context) throws Exception {
		File currentVersionFile = getCurrentVersionFile(context);
		// Overwrites the file with the current version string, making later isNewVersion calls
		// return false.
		EasyFile.writeStringToFile(currentVersionFile.getAbsolutePath(), BrightSoundUtil.getVersionString(context));
	}
	
	public static void showVersionLog(final Activity activity, final BrightSoundDA da) throws Exception {
		// Both the "mail" link and the button titled "Send E-Mail To Developer" open a mail to the
		// developer; cancel does nothing.
		EasyAndroidGUIUtil.showWebViewDialog(activity, "Version log/what's new?", R.raw.version_log, null, new EasyAndroidGUIUtil.WebViewDialogListener() {

			@Override
			public void linkClicked(String url) {
				if (BuildConfig.DEBUG) EasyAndroidLogger.debug("clicked url = >>" + url + "<<");
				if ("mail".equals(url)) {
					BrightSoundUtil.sendMailToDeveloper(activity, da);
				}
			}

			@Override
			public void buttonClickActionPerformed(String actionTitle) {
				if ("Send E-Mail To Developer".equals(actionTitle)) {
					BrightSoundUtil.sendMailToDeveloper(activity, da);
				}
			}

			@Override
			public void cancelActionPerformed() {
			}
		});
	}
	
	/**
	 * Creates the application directory when needed and throws if it still does not exist
	 * afterwards, so both callers fail instead of reading or writing inside a missing directory.
	 */
	private static File getCurrentVersionFile(Context context) throws Exception {
		File applicationDir = BrightSoundUtil.getApplicationDir(context);
		if (!applicationDir.exists()) {
			applicationDir.mkdirs();
		}
		if (!applicationDir.exists()) {
			throw new Exception("The application dir >>" + applicationDir + "<< could not be created");
		}
		File currentVersionFile = new File(applicationDir, "currentVersion.dat");
		return currentVersionFile;
	}

}
