/*
 * Maintains a directory of local copies of remote media. Each copy is a pair of files that share
 * one id: "<id>.idx" holds the original URI as its first line, and "<id>.dat" holds the data.
 * writeIndex and createBufferedFileUri create a pair, determineBufferedUris rebuilds the map from
 * original to local URI out of the index files, and cleanUpOldFiles deletes pairs that are no
 * longer needed. determineNotNeededToBufferUris and getNextUriToBuffer choose the next source to
 * download, and getFileBuffererForUri builds the scheme-specific downloader that writes into the
 * local data file.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.model.ApplicationModel;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyFile;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class BufferedFilesManager {
    private static final String FILE_URI_PREFIX = "file://";
    private static final String CONTENT_URI_PREFIX = "content://";
    public static final String SFTP_SCHEME = "sftp";
    public static final String SMB_SCHEME = "smb";
    private static final String BUFFERED_FILES_DIR_NAME = "buffered";
    private static final String INDEX_FILE_EXTENSION = ".idx";
    private static final String DATA_FILE_EXTENSION = ".dat";


    /**
     * Only ".idx" files are scanned, so a ".dat" file without an index is ignored. If two index
     * files name the same original URI, the one listed later replaces the earlier entry, and
     * listFiles gives no fixed order.
     */
    public Map<Uri, Uri> determineBufferedUris() throws Exception {
        Map<Uri, Uri> result = new TreeMap<>(); //key is original, value is the path of the destination/local file
        File[] files = getBufferedFilesDir().listFiles();
        // listFiles returns null on an I/O error or when the path is not a directory, and that
        // case is treated as an empty cache.
        if (files == null) {
            files = new File[0];
        }
        for(File oneFile : files) {
            if (oneFile.getName().endsWith(INDEX_FILE_EXTENSION)) {
                Uri originalUri = readIndexFile(oneFile);
                Uri cacheUri = determineDataFileFromIndexFile(oneFile);
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("originalUri = '" + originalUri + "', bufferedUri = '" + cacheUri + "'");
                result.put(originalUri, cacheUri);
            }
        }

        return result;
    }

    private Uri readIndexFile(File importFile) throws Exception {
        String content = EasyFile.readFirstLineFromFileToString(importFile.getAbsolutePath());
        return Uri.parse(content);
    }

    /**
     * Swaps the extension to get the data file in the same directory, e.g. ".../buffered/abc.idx"
     * becomes the file URI ".../buffered/abc.dat". Callers first check that the name ends in
     * ".idx", so the substring removes exactly those four characters.
     */
    private Uri determineDataFileFromIndexFile(File indexFile) {
        String fileName = indexFile.getName();
        return Uri.fromFile(new File(indexFile.getParentFile(), fileName.substring(0, fileName.length() - INDEX_FILE_EXTENSION.length()) + DATA_FILE_EXTENSION));
    }

    /**
     * Throws unless ApplicationModel already holds a context. The "buffered" directory under the
     * application directory is created on every call if it is absent.
     */
    private File getBufferedFilesDir() throws Exception {
        Context applicationContext = ApplicationModel.getApplicationContext();
        if (applicationContext == null) {
            throw new Exception("No application context defined");
        }
        File mpApplicationDir = BrightSoundUtil.getApplicationDir(applicationContext);
        File bufferedFilesDir = new File(mpApplicationDir, BUFFERED_FILES_DIR_NAME);
        bufferedFilesDir.mkdirs();
        return bufferedFilesDir;
    }

    /**
     * A pair is kept only if its data file is the copy of some needed URI. Every other ".idx" and
     * ".dat" file is deleted, and files with other extensions are left alone. Matching compares
     * Uri values built by Uri.fromFile, so the map values must be built the same way, as
     * determineBufferedUris does. Needed URIs that are missing from the map add nothing.
     */
    public void cleanUpOldFiles(Map<Uri, Uri> bufferedFiles, List<Uri> neededUris) throws Exception {
        SortedSet<Uri> neededDataFiles = new TreeSet<>();
        for(Uri oneNeededUri : neededUris) {
            Uri bufferedUri = bufferedFiles.get(oneNeededUri);
            if (bufferedUri != null) {
                neededDataFiles.add(bufferedUri);
            }
        }
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("neededDataFiles: " + EasyUtil.toString(neededDataFiles, "\n - '", "'", ""));

        List<File> filesToBeDeleted = new ArrayList<>();
        File[] files = getBufferedFilesDir().listFiles();
        if (files == null) {
            files = new File[0];
        }
        for(File oneFile : files) {
            if (oneFile.getName().endsWith(INDEX_FILE_EXTENSION)) {
                // An index file is judged by the data file it points to, so an index and its data
                // file are always kept or removed together.
                Uri dataFileUri = determineDataFileFromIndexFile(oneFile);
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("dataFileUri for file '" + oneFile.getName() + "': '" + dataFileUri + "'");
                if (!neededDataFiles.contains(dataFileUri)) {
                    filesToBeDeleted.add(oneFile);
                }
            } else if (oneFile.getName().endsWith(DATA_FILE_EXTENSION)) {
                Uri fileUri = Uri.fromFile(oneFile);
                if (!neededDataFiles.contains(fileUri)) {
                    filesToBeDeleted.add(oneFile);
                }
            }
        }

        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("files to be cleared: " + EasyUtil.toString(filesToBeDeleted, "\n - '", "'", ""));
        for(File oneFile : filesToBeDeleted) {
            oneFile.delete();
        }
    }

    public Set<Uri> determineNotNeededToBufferUris(List<Uri> allUris) {
        Set<Uri> result = new TreeSet<>();
        for(Uri uri : allUris) {
            if (uri.toString().startsWith(FILE_URI_PREFIX) || uri.toString().startsWith(CONTENT_URI_PREFIX)) {
                result.add(uri);
            }
        }
        return result;
    }

    /**
     * Must be called with the same id as createBufferedFileUri so that the index points at the
     * matching ".dat" file. The whole URI string is written, and readIndexFile reads it back as
     * the first line.
     */
    public void writeIndex(String uniqueIdBufferedFile, Uri uri, Uri destinationFileUri) throws Exception {
        File indexFile = new File(getBufferedFilesDir(), uniqueIdBufferedFile + INDEX_FILE_EXTENSION);
        EasyFile.writeStringToFile(indexFile, uri.toString());
    }

    public Uri createBufferedFileUri(String uniqueIdBufferedFile) throws Exception {
        return Uri.fromFile(new File(getBufferedFilesDir(), uniqueIdBufferedFile + DATA_FILE_EXTENSION));
    }

    /**
     * Returns the first URI in list order that is neither unwanted nor already done. Returns null
     * when the list is empty or every URI is excluded.
     */
    public Uri getNextUriToBuffer(List<Uri> allUris, Set<Uri> doNotWant, Set<Uri> doneUris) {
        for(Uri uri : allUris) {
            if (!doNotWant.contains(uri) && !doneUris.contains(uri)) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Returns null when no download is needed (the "file" scheme), or when no stored login matches
     * the host, after telling the listener which host lacks one. isUpdate reaches the bufferers as
     * their processingCurrentFile flag for progress events.
     */
    public FileBufferer getFileBuffererForUri(BrightSoundDA da, Uri sourceUri, Uri destinationUri, NetworkConnectionManager networkConnectionManager, boolean isUpdate, int numFilesToDo, int numFilesDone, BrightSoundBufferingListener listener) throws Exception {
        File destinationFile = new File(destinationUri.getPath());
        // The destination must be a plain file URI that Uri.fromFile rebuilds identically, as
        // createBufferedFileUri produces. A content URI, or one with a query, throws here.
        if (!Uri.fromFile(destinationFile).equals(destinationUri)) {
            throw new Exception("Could not get file from URI '" + destinationUri + "': File = '" + destinationFile.getAbsolutePath() + "' which is URI '" + Uri.fromFile(destinationFile) + "'");
        }

        String scheme = sourceUri.getScheme();
        if (scheme == null) {
            throw new Exception("URI has no scheme: '" + sourceUri + "'");
        }


        if (scheme.equals("file")) {
            return null;
        } else if (scheme.equals(SFTP_SCHEME)) {
            Pair<String, String> usernameAndPw = networkConnectionManager.getUsernameAndPassword(da, sourceUri);
            if (usernameAndPw == null) {
                listener.missingUsernameAndPassword(sourceUri.getHost());
                return null;
            }
            return new SFTPFileBufferer(sourceUri, destinationFile, usernameAndPw, isUpdate, numFilesToDo, numFilesDone, listener);
        } else if (scheme.equals(SMB_SCHEME)) {
            Pair<String, String> usernameAndPw = networkConnectionManager.getUsernameAndPassword(da, sourceUri);
            if (usernameAndPw == null) {
                listener.missingUsernameAndPassword(sourceUri.getHost());
                return null;
            }
            return new SMBFileBufferer(sourceUri, destinationFile, usernameAndPw, isUpdate, numFilesToDo, numFilesDone, listener);
        } else if (scheme.equals("test_local_file")) {
            return new TestLocalFileBufferer(sourceUri, destinationFile, isUpdate, numFilesToDo, numFilesDone, listener);
        } else {
            throw new Exception("Unknown scheme '" + scheme + "' in URI '" + sourceUri + "'");
        }
    }
}
