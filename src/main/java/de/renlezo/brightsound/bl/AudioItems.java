/*
 * Indexed, read-only sequence of audio items from 0 to getSize() minus one, exposing per-item
 * path, metadata, duration and URI plus a conversion to internal playlist items.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public interface AudioItems {
	public int getSize();
	public Long getDurationInMillis(int i);
	/**
	 * Returns the full path of the file
	 */
	public String getPath(int i);
	public String getArtistName(int i);
	public String getAlbumName(int i);
	public String getTitleName(int i);
	public Uri getUri(Context context, int i) throws Exception;
    public List<InternalPlaylistAudioItem> getInternalPlaylistAudioItems();
}
