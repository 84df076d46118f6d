/*
 * Static helpers shared across the app; the class holds no state beyond constants. Errors flow
 * through handleError, which always logs, tries to record the error in the database's error log
 * and can also toast. The UI actions here (data export and import, XSPF export and import, sleep
 * time, mail, web site) catch their own failures and report them that way, except the data import,
 * which reports to its listener. The path helpers build on one another: filePathOrUriToUriOrNull
 * uses hasScheme to decide whether a string already is a URI, and fromUriOrFileGetFileOrNull
 * relies on it to return only local files. The sleep and tag editor actions run dialog callbacks
 * and then start the service or another app.
 */
package de.renlezo.brightsound.bl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.ui.ImportXSPFListener;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.Pair;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The app's hub of helpers: errors and logging, files and URIs, labels and time stamps.
 */
public class BrightSoundUtil {

    private static final String MAIN_PACKAGE_NAME = "de.renlezo.brightsound";
    private static final String APPLICATION_LABEL = "BrightSound";
    private static final String WEB_SITE_URL = "https://brightsound.example/";
    /**
     * Bright Playlist Maker, another app, and its beta: it creates playlists and edits tags.
     */
    private static final String BRIGHT_PLAYLIST_MAKER_PACKAGE_NAME = "de.renlezo.brightplaylistmaker";
    private static final String BRIGHT_PLAYLIST_MAKER_BETA_PACKAGE_NAME = "de.renlezo.brightplaylistmaker.beta";

    /**
     * The sleep times offered, in minutes.
     */
    private static final int[] SLEEP_MINUTES = {15, 30, 45, 60, 90, 120};
    /**
     * Serves both as the first entry of the sleep dialog and as the value the selection is
     * compared with, so one constant keeps the two in step.
     */
    private static final String SLEEP_OFF = "Off";

    /**
     * Picks the notification icon in getNotificationApplicationIcon; PLAIN and any other value,
     * null included, fall back to the plain icon.
     */
    public enum IconType {
        PLAY, PAUSE, FINISHED, PLAIN
    }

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
        // Logging comes first, and the database write is wrapped on its own, so a failing
        // da.logException is logged too and the toast still follows.
        EasyAndroidLogger.error(throwable);
        if (da != null) {
            try {
                da.logException(throwable);
            } catch (Exception e) {
                EasyAndroidLogger.error(e);
            }
        }
        // The toast stays for 5000 ms; a throwable without a message shows as "Error: null".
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
        // getExternalFilesDir gives null when external app storage is unavailable, and then the
        // internal files folder is used; mkdirs does nothing for an existing folder, and its
        // result is not checked.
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
        // Only the text after the last dot counts: "Song.MP3" gives "mp3" and true, "song." gives
        // "" and false, a name without a dot is false, and "/a.b/song" gives "b/song" and false.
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
        // Content and network URIs offer no local file, so only the file scheme passes; toFile
        // then uses the decoded path, so "%20" becomes a space.
        if (uri == null || !isFileUri(uri)) {
            return null;
        }
        return toFile(uri);
    }

    private static boolean hasScheme(String pathOrUri) {
        // A scheme here is a letter, then letters, digits, plus, dot or minus, then a colon; a
        // single drive letter as in "C:..." therefore also counts as a scheme.
        return pathOrUri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !pathOrUri.startsWith("/");
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    public static File toFile(Uri uri) {
        // Takes the URI's path as it is, whatever the scheme, so it only gives a meaningful file
        // for URIs that pass isFileUri.
        return new File(uri.getPath());
    }

    public static boolean doesFileExist(Uri uri) {
        return toFile(uri).exists();
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String quoteOrNull(String text) {
        // Null is written without quotes, so it stays distinct from the text "null", which comes
        // out as 'null'.
        return text == null ? "null" : "'" + text + "'";
    }

    /**
     * The label itself when no collection has it, else the first free "label (2)", "label (3)", ...
     */
    public static String createUnusedLabel(BrightSoundDA da, String label) throws Exception {
        String result = label;
        // The bare label is tried first, then numbers from 2 upward: with "Rock" and "Rock (2)"
        // taken, the result is "Rock (3)". Each try asks da again, and a failing query ends the
        // loop with its exception.
        for (int i = 2; da.doesAudioCollectionLabelExist(result); i++) {
            result = label + " (" + i + ")";
        }
        return result;
    }

    /**
     * The current time for file names, e.g. "2024-05-01_14-03-12".
     */
    public static String createTimeStamp() {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads; Locale.ROOT keeps the digits independent of the device
        // language, and the time zone is the device's.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
    }

    /**
     * E.g. "2024-05-01 14:03:12".
     */
    public static String formatTimestamp(long timeInMillis) {
        // Same fields as createTimeStamp, with separators meant for reading; the input is
        // milliseconds since the epoch, shown in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(timeInMillis));
    }

    public static String getApplicationLabel() {
        return APPLICATION_LABEL;
    }

    public static int getApplicationIcon() {
        return R.drawable.icon;
    }

    public static int getNotificationApplicationIcon(IconType iconType) {
        if (iconType == IconType.PLAY) {
            return R.drawable.icon_play_alpha;
        } else if (iconType == IconType.PAUSE) {
            return R.drawable.icon_pause_alpha;
        } else if (iconType == IconType.FINISHED) {
            return R.drawable.icon_finished_alpha;
        }
        return R.drawable.icon_alpha;
    }

    /**
     * E.g. "1.0 (1)": the version name and code of the manifest.
     */
    public static String getVersionString(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.versionName + " (" + info.versionCode + ")";
    }

    public static boolean runsOnTablet(Activity activity) {
        // The size bits are masked out of the other screenLayout flags; both large and extra large
        // count as a tablet.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isProductionVersion() {
        return !BuildConfig.DEBUG;
    }

    /**
     * The first address of this device that is no loopback address, IPv4 or IPv6 as asked;
     * "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Comparing with useIPv4 selects IPv4 addresses when it is true and all
                    // non-IPv4, i.e. IPv6, addresses when it is false.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String text = address.getHostAddress();
                        // IPv6 link-local addresses carry a zone after "%": "fe80::1%wlan0" is cut
                        // to "fe80::1".
                        int zone = text.indexOf('%');
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing the interfaces is logged and ends in the same "" as
            // finding no address.
            logError(e);
        }
        return "";
    }

    /**
     * Artist and title from the file's tags; null when the file has no tag.
     */
    public static Pair<String, String> readArtistAndTitleFromTags(File file) throws Exception {
        // jaudiotagger parses the whole file; unreadable or unsupported files throw to the caller
        // instead of giving null.
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTag();
        if (tag == null) {
            return null;
        }
        return new Pair<>(tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.TITLE));
    }

    /**
     * The duration of the collection's current title in milliseconds, or null when it is not
     * known.
     */
    public static Integer readDurationIfAvailable(Context context, AudioCollection audioCollection, BrightSoundDA da, boolean saveIfDurationIsNew) {
        try {
            // Any exception, including one from saving a newly read duration, is only logged as a
            // warning and reported as an unknown duration.
            Long duration = audioCollection.readDurationOfCurrentItem(context, da, saveIfDurationIsNew);
            return duration == null ? null : duration.intValue();
        } catch (Exception e) {
            logWarning(context, e);
            return null;
        }
    }

    /**
     * Fills a missing artist, title or duration of a local file from the media library.
     */
    public static InternalPlaylistAudioItem addMissingDataFromMediaLibrary(Context context, InternalPlaylistAudioItem item) {
        // Paths with no local file, such as content or network URIs, come back unchanged, as does
        // item on any failure.
        File file = fromUriOrFileGetFileOrNull(item.getPath());
        if (file == null) {
            return item;
        }
        try {
            // All changes go to the copy from cloneIt, never to the caller's item; fields that are
            // already set are kept, and only null ones are filled.
            InternalPlaylistAudioItem result = item.cloneIt();
            if (result.getArtistName() == null || result.getTitleName() == null) {
                // The media library is asked only when artist or title is missing, and its values
                // fill just the null fields.
                Pair<String, String> artistAndTitle = MediaStoreDA.getArtistAndTitleForFile(context, file);
                if (artistAndTitle != null) {
                    if (result.getArtistName() == null) result.setArtistName(artistAndTitle.getFirst());
                    if (result.getTitleName() == null) result.setTitleName(artistAndTitle.getSecond());
                }
            }
            if (result.getDuration() == null) {
                result.setDuration(MediaStoreDA.getDurationForFile(context, file));
            }
            return result;
        } catch (Exception e) {
            logWarning(context, e);
            return item;
        }
    }

    /**
     * Writes all data as XML to the document that the user picked.
     */
    public static void handleExportAction(Activity activity, BrightSoundDA da, Uri documentUri) {
        // try-with-resources closes the stream on success and on failure; the success dialog is
        // shown only when exportData returned without an exception.
        try (OutputStream out = activity.getContentResolver().openOutputStream(documentUri)) {
            BrightSoundDataImportExport.exportData(da, out);
            EasyAndroidGUIUtil.showMessageDialog(activity, "Export done", "All data has been exported.");
        } catch (Exception e) {
            // The cause is wrapped, so the toast reads "Error: Could not export the data".
            handleError(activity, new Exception("Could not export the data", e), da, true);
        }
    }

    /**
     * Copies the picked document to a file, which the import checks as a whole before it
     * replaces anything, and imports it in the background.
     */
    public static void handleImportAction(Activity activity, BrightSoundDA da, Uri documentUri, ImportDataTaskListener listener) {
        try {
            // The name in the cache folder is fixed, so each import overwrites the copy left by
            // the one before.
            File file = new File(activity.getCacheDir(), "import.xml");
            try (InputStream in = activity.getContentResolver().openInputStream(documentUri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; exactly the
                // number of bytes read is written.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
            // The progress dialog appears only once the copy is complete, and it is handed to the
            // task together with the copied file.
            ProgressDialog dialog = ProgressDialog.show(activity, "Import", "Importing data...");
            new ImportDataTask(dialog, activity, file, da, listener).execute();
        } catch (Exception e) {
            // Failures to open or copy the document go to the listener instead of handleError, so
            // the caller decides how to report them.
            listener.importTaskFailed(e);
        }
    }

    /**
     * Exports the collection as "label.xspf" into the folder that the user chooses.
     */
    public static void handleExportXSPFAction(final Activity activity, final BrightSoundDA da, final AudioCollection audioCollection) {
        EasyAndroidGUIUtil.showSelectDirDialog(activity, "Export '" + audioCollection.getLabel() + "' to...", null, new EasyAndroidGUIUtil.FileDialogListener() {
            @Override
            public void selectActionPerformed(File dir) {
                // Backslash, slash, colon, star, question mark, double quote, angle brackets and
                // bar become "_", e.g. "Rock/Pop" gives "Rock_Pop.xspf".
                File file = new File(dir, audioCollection.getLabel().replaceAll("[\\\\/:*?\"<>|]", "_") + ".xspf");
                ProgressDialog dialog = ProgressDialog.show(activity, "Export", "Exporting to '" + file.getAbsolutePath() + "'...");
                new ExportXSPFTask(dialog, activity, file, da, audioCollection).execute();
            }
        });
    }

    public static void handelImportXSPFAction(Activity activity, BrightSoundDA da, File file, ImportXSPFListener listener) {
        // No copy is made first, unlike the data import: the given file goes to the task as it is.
        ProgressDialog dialog = ProgressDialog.show(activity, "Import", "Importing '" + file.getName() + "'...");
        new ImportXSPFTask(dialog, activity, file, da, listener).execute();
    }

    /**
     * Lets the user choose a sleep time, after which playback pauses, and whether it is set
     * again when playback is resumed; stores it and tells the service.
     */
    public static void handleSleepAction(final Activity activity, final BrightSoundDA da) {
        // The entries are "Off", then "15 minutes" up to "120 minutes"; the selection handler
        // parses the number back out of this text, so the form "<number> minutes" must stay.
        List<String> entries = new ArrayList<>();
        entries.add(SLEEP_OFF);
        for (int minutes : SLEEP_MINUTES) {
            entries.add(minutes + " minutes");
        }
        EasyAndroidGUIUtil.showSelectStringDialog(activity, "Sleep", entries, new EasyAndroidGUIUtil.SelectStringDialogListener() {
            @Override
            public void okActionPerformed(String selected) {
                if (SLEEP_OFF.equals(selected)) {
                    setSleepTime(activity, da, null, null);
                    return;
                }
                // The number is the text before the first space: "45 minutes" gives 45 * 60000 =
                // 2,700,000 ms.
                final long millis = Long.parseLong(selected.substring(0, selected.indexOf(' '))) * 60000L;
                // OK also stores the span as the repeat value and Cancel stores none, so the sleep
                // time itself is set either way.
                EasyAndroidGUIUtil.showConfirmDialog(activity, "Repeat", "Set the sleep time again when playback is resumed?", new EasyAndroidGUIUtil.ConfirmDialogListener() {
                    @Override
                    public void okActionPerformed() {
                        setSleepTime(activity, da, millis, millis);
                    }

                    @Override
                    public void cancelActionPerformed() {
                        setSleepTime(activity, da, millis, null);
                    }
                });
            }

            // Cancelling the list leaves the stored sleep time as it was.
            @Override
            public void cancelActionPerformed() {
            }
        });
    }

    private static void setSleepTime(Activity activity, BrightSoundDA da, Long millis, Long repeatMillis) {
        try {
            // The end time is now plus the span, passed through EasyUtil.truncToMinutes; with
            // millis null, both the sleep time and the repeat are cleared.
            Long sleepTime = millis == null ? null : EasyUtil.truncToMinutes(System.currentTimeMillis() + millis);
            // The options are stored first; then an explicit intent, limited to this app's
            // package, tells the service to read them again.
            BrightSoundOptions.setSleepTime(da, sleepTime, repeatMillis);
            // BrightSoundService.ACTION_SLEEP_OPTIONS_CHANGED
            activity.startService(new Intent(getMainPackageName() + ".service.action.SLEEP_OPTIONS_CHANGED").setPackage(activity.getPackageName()));
            // The toast shows the stored end time in formatTimestamp's form.
            EasyAndroidGUIUtil.toast(activity, sleepTime == null ? "Sleep time off" : "Sleep at " + formatTimestamp(sleepTime), 3000);
        } catch (Exception e) {
            handleError(activity, e, da, true);
        }
    }

    public static void sendMailToDeveloper(Activity activity, BrightSoundDA da) {
        try {
            // The mail body starts with the label and the version; a failing version lookup also
            // ends in handleError.
            EasyAndroidUtil.sendEMail(activity, BrightSoundConstants.DEVELOPER_MAIL_ADDRESS, getApplicationLabel() + " Feedback",
                    getApplicationLabel() + " " + getVersionString(activity) + "\n\n");
        } catch (Exception e) {
            handleError(activity, e, da, true);
        }
    }

    public static void openWebSite(Activity activity) {
        try {
            EasyAndroidUtil.openURLInBrowser(activity, WEB_SITE_URL);
        } catch (Exception e) {
            // da is null here, so the failure is logged and toasted but not recorded in the
            // database.
            handleError(activity, new Exception("No browser to open " + WEB_SITE_URL, e), null, true);
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Any package info means the package is installed; only NameNotFoundException maps to
            // false, and other exceptions reach the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isBrightPlaylistMakerInstalled(Activity activity) {
        return isInstalled(activity, BRIGHT_PLAYLIST_MAKER_PACKAGE_NAME);
    }

    public static boolean isBrightPlaylistMakerBetaInstalled(Activity activity) {
        return isInstalled(activity, BRIGHT_PLAYLIST_MAKER_BETA_PACKAGE_NAME);
    }

    /**
     * The start of Bright Playlist Maker (the beta first), or null when neither is installed.
     */
    public static Intent getCreatePlaylistWithBrightPlaylistMakerIntent(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        // getLaunchIntentForPackage gives null for a package that is missing or has no launcher
        // activity, so the beta wins when present and the release is the fallback.
        Intent intent = packageManager.getLaunchIntentForPackage(BRIGHT_PLAYLIST_MAKER_BETA_PACKAGE_NAME);
        return intent != null ? intent : packageManager.getLaunchIntentForPackage(BRIGHT_PLAYLIST_MAKER_PACKAGE_NAME);
    }

    /**
     * The tag editor of Bright Playlist Maker for the item that CommonAudioData names, or null
     * when that app is not installed.
     */
    public static Intent getEditSongPropertiesIntent(Activity activity) {
        Intent intent = getCreatePlaylistWithBrightPlaylistMakerIntent(activity);
        if (intent != null) {
            // The launch intent of the same app is turned into an edit request.
            intent.setAction(Intent.ACTION_EDIT);
        }
        return intent;
    }

    /**
     * Hands the current title to the other app's tag editor; the user is told when it is
     * missing.
     */
    public static void editCurrentSongPropertiesActionPerformed(Activity activity) throws Exception {
        // The item must be stored in CommonAudioData before the other app starts, since the edit
        // intent refers to the item named there; false means nothing is playing.
        if (!CommonAudioData.tryToSetItemToEditPropertiesToCurrentPlayedItem(activity)) {
            EasyAndroidGUIUtil.showMessageDialog(activity, "No title", "No title is played.");
            return;
        }
        Intent intent = getEditSongPropertiesIntent(activity);
        if (intent == null) {
            EasyAndroidGUIUtil.showMessageDialog(activity, "Not installed", "Editing the properties needs the app Bright Playlist Maker, which is not installed.");
            return;
        }
        activity.startActivity(intent);
    }
}
