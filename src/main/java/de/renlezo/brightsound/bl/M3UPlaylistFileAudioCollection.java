/*
 * Reads an M3U playlist file once, at construction, into a list of entry files. It exposes them
 * through AudioItems with only paths, file URIs and path-only internal playlist entries. Title,
 * artist, album and duration are always null here. createNewAudioCollection records the playlist
 * file's own path and starts at the first entry.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;
import android.net.Uri;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class M3UPlaylistFileAudioCollection implements AudioItems{

    private List<File> items = new ArrayList<>();
    private File file;

    /**
     * Every line is trimmed and its backslashes are turned into slashes, so "Music\a.mp3" becomes
     * "Music/a.mp3". Blank lines and lines starting with "#" are skipped. Entries are not checked
     * for existence.
     */
    public M3UPlaylistFileAudioCollection(File pFile) throws Exception{
        this.file = pFile;
        List<String> lines = EasyFile.readLineFileToStringList(pFile.getAbsolutePath());
        for (String line : lines) {
            if (BuildConfig.DEBUG){
                EasyAndroidLogger.debug("processing line >>" + line + "<<");
            }
            line = line.trim();
            line = line.replace("\\", "/");
            if (BuildConfig.DEBUG){
                EasyAndroidLogger.debug("trimmed line = >>" + line + "<<");
            }
            if ((line.length() > 0) && (!line.startsWith("#"))){
                if (BuildConfig.DEBUG){
                    EasyAndroidLogger.debug("processing");
                }
                File itemFile;
                if (line.startsWith("/")){
                    //absolute path
                    itemFile = new File(line);
                }else{
                    // Relative entries are resolved against the playlist's directory. For
                    // /sdcard/lists/mix.m3u, the line "songs/a.mp3" becomes
                    // /sdcard/lists/songs/a.mp3.
                    itemFile = new File(pFile.getParentFile().getAbsolutePath() + "/" + line);
                }

                if (BuildConfig.DEBUG){
                    EasyAndroidLogger.debug("item file = >>" + itemFile.getAbsolutePath() + "<<");
                }
                items.add(itemFile);
            }else {
                if (BuildConfig.DEBUG){
                    EasyAndroidLogger.debug("no processing");
                }
            }
        }
    }

    public List<File> getItems(){
        return items;
    }

    /**
     * Uses entry 0 as the current path, so a playlist with no usable lines throws
     * IndexOutOfBoundsException.
     */
    public AudioCollection createNewAudioCollection(String label) {
            AudioCollection esReturn = new AudioCollection();

            esReturn.setLabel(label);
            esReturn.setType(AudioCollection.Type.PLAYLIST_FILE);
            esReturn.setAutomaticDeletionAllowed(true);
            esReturn.setLastAccessTime(System.currentTimeMillis());
            esReturn.setPath(file.getAbsolutePath());
            esReturn.setArtistName(null);
            esReturn.setAlbumName(null);
            esReturn.setTitleName(null);
            esReturn.setPlaylistName(null);
            esReturn.setCurrentPath(items.get(0).getAbsolutePath());
            esReturn.setCurrentArtistName(null);
            esReturn.setCurrentAlbumName(null);
            esReturn.setCurrentTitleName(null);
            esReturn.setCurrentIndex(0);
            esReturn.setCurrentPosInMillis(0L);

        return esReturn;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public String getTitleName(int index) {
        return null;
    }

    @Override
    public String getArtistName(int index) {
        return null;
    }

    @Override
    public String getAlbumName(int index) {
        return null;
    }


    @Override
    public String getPath(int index) {
        String returnValue = null;
        if ((index >= 0) && (index < items.size())){
            returnValue = items.get(index).getAbsolutePath();
        }

        return returnValue;
    }

    /**
     * Each entry is a filesystem file, so its URI is always a file URI. Out-of-range indexes give
     * null.
     */
    @Override
    public Uri getUri(Context context, int index) throws Exception {
        Uri returnValue = null;
        if ((index >= 0) && (index < items.size())){
            File item = items.get(index);
            returnValue = Uri.fromFile(item);
        }

        return returnValue;
    }

    @Override
    public Long getDurationInMillis(int index) {
        return null;
    }

    /**
     * Builds fresh entries holding only the absolute path. Artist, title and duration are not set,
     * so InternalPlaylistAudioItems.getUri later resolves them through the path.
     */
    @Override
    public List<InternalPlaylistAudioItem> getInternalPlaylistAudioItems() {
        List<InternalPlaylistAudioItem> esReturn = new ArrayList<>();
        for (File item : items){
            InternalPlaylistAudioItem insertItem = new InternalPlaylistAudioItem();
            insertItem.setPath(item.getAbsolutePath());
            esReturn.add(insertItem);
        }
        return esReturn;
    }
}
