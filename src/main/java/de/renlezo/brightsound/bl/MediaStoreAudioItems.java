/*
 * Runs a single media store query at construction with the given artist, album and title filters,
 * and serves the returned rows by index. The URIs are built from the row ids. The filter values
 * are kept to pick the collection type and fill its fields in createNewAudioCollection. Paths and
 * durations are reported as null, although row durations are copied into
 * getInternalPlaylistAudioItems.
 */
package de.renlezo.brightsound.bl;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreAudioItems implements AudioItems{
    private List<MediaStoreAudioItem> items = new ArrayList<>();
    private String artistName;
    private String albumName;
    private String titleName;

    public MediaStoreAudioItems(Context pContext, String pArtistName, String pAlbumName, String pTitleName) throws Exception{
        this.artistName = pArtistName;
        this.albumName = pAlbumName;
        this.titleName = pTitleName;

        items = MediaStoreDA.getAudioItems(pContext, pArtistName, pAlbumName, pTitleName, true);
    }

    /**
     * The type follows the filters set: album wins, then title, else artist. Artist "X" with title
     * "Y" and no album gives TITLE. Unlike the playlist classes, an empty result does not throw;
     * the current title is simply null.
     */
    public AudioCollection createNewAudioCollection(String label) {
        AudioCollection esReturn = new AudioCollection();

        esReturn.setLabel(label);
        if (albumName != null){
            esReturn.setType(AudioCollection.Type.ALBUM);
        }else if (titleName != null){
            esReturn.setType(AudioCollection.Type.TITLE);
        }else{
            esReturn.setType(AudioCollection.Type.ARTIST);
        }
        esReturn.setAutomaticDeletionAllowed(true);
        esReturn.setLastAccessTime(System.currentTimeMillis());
        esReturn.setPath(null);
        esReturn.setArtistName(artistName);
        esReturn.setAlbumName(albumName);
        esReturn.setTitleName(titleName);
        esReturn.setPlaylistName(null);
        // Rows are addressed by id, so there is no current path.
        esReturn.setCurrentPath(null);
        esReturn.setCurrentArtistName(artistName);
        esReturn.setCurrentAlbumName(albumName);
        if (items.size() > 0) {
            esReturn.setCurrentTitleName(items.get(0).getTitleName());
        }else{
            esReturn.setCurrentTitleName(null);
        }
        esReturn.setCurrentIndex(0);
        esReturn.setCurrentPosInMillis(0L);

        return esReturn;
    }

    public List<MediaStoreAudioItem> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    @Override
    public String getTitleName(int index) {
        String esReturn = null;
        if ((index >= 0) && (index < items.size())){
            esReturn = items.get(index).getTitleName();
        }
        return esReturn;
    }

    @Override
    public String getAlbumName(int index) {
        String esReturn = null;
        if ((index >= 0) && (index < items.size())){
            esReturn = items.get(index).getAlbumName();
        }
        return esReturn;
    }

    public String getArtistName(int index){
        String esReturn = null;
        if ((index >= 0) && (index < items.size())){
            esReturn = items.get(index).getArtistName();
        }
        return esReturn;
    }

    public Long getDurationInMillis(int index){
        return null;
    }

    /**
     * Row id 42 gives the external audio content URI followed by "/42". Out-of-range indexes give
     * null.
     */
    public Uri getUri(Context context, int index) throws Exception {
        Uri esReturn = null;
        if ((index >= 0) && (index < items.size())){
            MediaStoreAudioItem item = items.get(index);
            long id = item.getId();
            esReturn = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }

        return esReturn;
    }

    /**
     * Copies artist, title and duration but no path or album. InternalPlaylistAudioItems.getUri
     * therefore finds these entries again by an artist-and-title media store lookup.
     */
    @Override
    public List<InternalPlaylistAudioItem> getInternalPlaylistAudioItems() {
        List<InternalPlaylistAudioItem> esReturn = new ArrayList<>();
        for (MediaStoreAudioItem item : items){
            InternalPlaylistAudioItem insertItem = new InternalPlaylistAudioItem();
            insertItem.setArtistName(item.getArtistName());
            insertItem.setTitleName(item.getTitleName());
            insertItem.setDuration(item.getDuration());
            esReturn.add(insertItem);
        }
        return esReturn;
    }

    @Override
    public String getPath(int index) {
        return null;
    }
}
