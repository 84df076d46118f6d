/*
 * Collects the music files under a directory once, in the constructor, and offers them by index as
 * AudioItems, as playlist items, and as the start of a new DIR AudioCollection. The list is not
 * refreshed afterwards. Only paths are known, so the per-index metadata getters return null.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;
import android.net.Uri;

import de.renlezo.generalclasses.bl.EasyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirAudioItems implements AudioItems {

    private List<File> items = new ArrayList<File>();
    private File file;

    /**
     * A null path throws and a path that does not exist gives an empty list. An existing
     * non-directory is rejected. Otherwise every entry returned by
     * EasyFile.getAllSubFilesAndFolders that is a file with a music ending is kept, in the order
     * returned.
     */
    public DirAudioItems(File file) throws Exception {
        this.file = file;

        if (file == null){
            throw new Exception("Path is null");
        } else if(!file.exists()) {
            //empty
        } else if (!file.isDirectory()){
            throw new Exception("Path '" + file.getAbsolutePath() + "' is not a directory");
        } else {
            //now we know that the path is a valid directory
            List<File> musicFiles = new ArrayList<File>();
            List<File> allSubFiles = EasyFile.getAllSubFilesAndFolders(Collections.singletonList(file));
            for (File file1 : allSubFiles) {
                if (file1.isFile()) {
                    if (BrightSoundUtil.hasMusicFileEnding(file1.getName())) {
                        musicFiles.add(file1);
                    }
                }
            }
            for (File file1 : musicFiles) {
                items.add(file1);
            }
        }
    }

    public List<File> getItems() {
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    /**
     * Out-of-range indexes, including any index on an empty list, give null instead of throwing.
     */
    @Override
    public String getPath(int index) {
        if(index < 0 || index >= items.size()){
            return null;
        } else {
            return items.get(index).getAbsolutePath();
        }
    }

    @Override
    public Uri getUri(Context context, int index) throws Exception {
        if(index < 0 || index >= items.size()){
            return null;
        } else {
            return Uri.fromFile(items.get(index));
        }
    }

    /**
     * Starts at index 0 and position 0, with the directory itself as the collection path. The
     * current path is the first file, or null for an empty directory.
     */
    public AudioCollection createNewAudioCollection(String name) {
        AudioCollection result = new AudioCollection();
        result.setLabel(name);
        result.setType(AudioCollection.Type.DIR);
        result.setAutomaticDeletionAllowed(true);
        result.setLastAccessTime(System.currentTimeMillis());
        result.setPath(file.getAbsolutePath());
        result.setArtistName(null);
        result.setAlbumName(null);
        result.setTitleName(null);
        result.setPlaylistName(null);
        result.setCurrentPath(items.isEmpty() ? null : items.get(0).getAbsolutePath());//null if the directory has no items
        result.setCurrentArtistName(null);
        result.setCurrentAlbumName(null);
        result.setCurrentTitleName(null);
        result.setCurrentIndex(0);
        result.setCurrentPosInMillis(0L);
        return result;
    }

    /**
     * One item per file, carrying only its absolute path, in list order.
     */
    @Override
    public List<InternalPlaylistAudioItem> getInternalPlaylistAudioItems() {
        List<InternalPlaylistAudioItem> result = new ArrayList<InternalPlaylistAudioItem>();
        for(File item : items){
            InternalPlaylistAudioItem newItem = new InternalPlaylistAudioItem();
            newItem.setPath(item.getAbsolutePath());
            result.add(newItem);
        }
        return  result;
    }

    /**
     * Always null, like the artist, duration and title getters below: only file paths are
     * collected.
     */
    @Override
    public String getAlbumName(int index) {
        return null;
    }

    @Override
    public String getArtistName(int index) {
        return null;
    }

    @Override
    public Long getDurationInMillis(int index) {
        return null;
    }

    @Override
    public String getTitleName(int index) {
        return null;
    }
}
