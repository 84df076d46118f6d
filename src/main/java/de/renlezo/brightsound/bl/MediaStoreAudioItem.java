/*
 * Value holder for one media store audio row: its numeric id, artist, album and title, and a
 * duration that may be null. In the shown code, the id is appended to the external audio content
 * URI to address the track.
 */
package de.renlezo.brightsound.bl;

public class MediaStoreAudioItem {
    private String artistName;
    private String albumName;
    private String titleName;
    private long id;
    /**
     * Boxed so that an unknown duration can be null.
     */
    private Long duration;


    public MediaStoreAudioItem(long pId, String pArtistName, String pAlbumName, String pTitleName, Long pDuration) {
        this.id = pId;
        this.artistName = pArtistName;
        this.albumName = pAlbumName;
        this.titleName = pTitleName;
        this.duration = pDuration;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getTitleName() {
        return titleName;
    }

    public long getId() {
        return id;
    }

    public Long getDuration() {
        return duration;
    }
}
