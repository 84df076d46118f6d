package de.renlezo.brightsound.bl;

import android.content.Context;
import android.net.Uri;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's hub of helpers: errors and logging, files and URIs, labels and time stamps.
 */
public class BrightSoundUtil {

    private static final String MAIN_PACKAGE_NAME = "de.renlezo.brightsound";

    /**
     * The endings of the audio files that the player plays, in lower case.
     */
    private static final Set<String> MUSIC_FILE_ENDINGS = new HashSet<>(Arrays.asList(
            "mp3", "ogg", "oga", "opus", "wav", "m4a", "aac", "flac", "wma", "mid", "midi", "amr", "3gp", "mka"));

    public static String getMainPackageName() {
        return MAIN_PACKAGE_NAME;
    }

    /**
     * Records the error in the database's error log (when da is given) and tells the user.
     */
    public static void handleError(Context context, Throwable throwable, BrightSoundDA da) {
        handleError(context, throwable, da, true);
    }

    /**
     * May be called from any thread; context and da may be null. The error is always logged and
     * recorded in da's error log; only with showToUser is the user told.
     */
    public static void handleError(Context context, Throwable throwable, BrightSoundDA da, boolean showToUser) {
        EasyAndroidLogger.error(throwable);
        if (da != null) {
            try {
                da.logException(throwable);
            } catch (Exception e) {
                EasyAndroidLogger.error(e);
            }
        }
        if (showToUser && context != null) {
            EasyAndroidGUIUtil.toast(context, "Error: " + throwable.getMessage(), 5000);
        }
    }

    public static void logDebug(Context context, String message) {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug(message);
    }

    public static void logWarning(Context context, Throwable throwable) {
        EasyAndroidLogger.warn(EasyAndroidUtil.toStringAndroidBugfix(throwable));
    }

    public static void logError(Throwable throwable) {
        EasyAndroidLogger.error(throwable);
    }

    public static void logPlayerDebug(String message) {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("player: " + message);
    }

    public static void logNextSongDebug(String message) {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("next song: " + message);
    }

    /**
     * The app's own folder, created when missing.
     */
    public static File getApplicationDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Whether the name ends in one of the endings of audio files, in any case. False for null.
     */
    public static boolean hasMusicFileEnding(String fileName) {
        if (fileName == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && MUSIC_FILE_ENDINGS.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * A path with a scheme ("file://...", "smb://...", "content://...") as it is, a plain path
     * as a file URI; null for null or "".
     */
    public static Uri filePathOrUriToUriOrNull(String pathOrUri) {
        if (isNullOrEmpty(pathOrUri)) {
            return null;
        }
        if (hasScheme(pathOrUri)) {
            return Uri.parse(pathOrUri);
        }
        return Uri.fromFile(new File(pathOrUri));
    }

    /**
     * The local file of a plain path or a file URI; null for null, "" and other schemes.
     */
    public static File fromUriOrFileGetFileOrNull(String pathOrUri) {
        Uri uri = filePathOrUriToUriOrNull(pathOrUri);
        if (uri == null || !isFileUri(uri)) {
            return null;
        }
        return toFile(uri);
    }

    private static boolean hasScheme(String pathOrUri) {
        return pathOrUri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !pathOrUri.startsWith("/");
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    public static File toFile(Uri uri) {
        return new File(uri.getPath());
    }

    public static boolean doesFileExist(Uri uri) {
        return toFile(uri).exists();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String quoteOrNull(String text) {
        return text == null ? "null" : "'" + text + "'";
    }

    /**
     * The label itself when no collection has it, else the first free "label (2)", "label (3)", ...
     */
    public static String createUnusedLabel(BrightSoundDA da, String label) throws Exception {
        String result = label;
        for (int i = 2; da.doesAudioCollectionLabelExist(result); i++) {
            result = label + " (" + i + ")";
        }
        return result;
    }

    /**
     * The current time for file names, e.g. "2024-05-01_14-03-12".
     */
    public static String createTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
    }

    /**
     * E.g. "2024-05-01 14:03:12".
     */
    public static String formatTimestamp(long timeInMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(timeInMillis));
    }
}
