/*
 * Wraps a single audio file URI as an AudioItems sequence of exactly one entry, so a lone file can
 * go through the same interface as larger collections. The constructor rejects a null URI and a
 * URI whose last path segment lacks a music file ending, so the later methods can dereference the
 * URI. Index 0 is the only index that yields a path or URI; any other index yields null. Artist,
 * album, title and duration are always null.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AudioFileAudioItems implements AudioItems {
	private Uri uri;

	public AudioFileAudioItems(Uri uri) throws Exception {
		super();
		this.uri = uri;
		if (uri==null){
			throw new Exception("Path is null");
		}
		
		if (!BrightSoundUtil.hasMusicFileEnding(uri.getLastPathSegment())){
			throw new Exception("File '" + uri + "' is not an audio file");
		}
	}

	@Override
	public int getSize() {
		return 1;
	}

	@Override
	public String getPath(int i) {
		if (i!=0){
			return null;
		}
		return uri.toString();
	}

	@Override
	public String getArtistName(int i) {
		return null;
	}

	@Override
	public String getAlbumName(int i) {
		return null;
	}

	@Override
	public String getTitleName(int i) {
		return null;
	}


	@Override
	public Uri getUri(Context context, int i) throws Exception {
		if (i!=0){
			return null;
		}
		return uri;
	}

	/**
	 * Builds an AUDIO_FILE collection labelled with the given name. Its path and current path are
	 * both the URI string, it starts at index 0 and position 0, and its access time is the current
	 * wall-clock time.
	 */
	public AudioCollection createNewAudioCollection(String name){
		AudioCollection ret = new AudioCollection();
		
		ret.setLabel(name);
		ret.setType(AudioCollection.Type.AUDIO_FILE);
		ret.setAutomaticDeletionAllowed(true);
		ret.setLastAccessTime(System.currentTimeMillis());
		ret.setPath(this.uri.toString());
		ret.setArtistName(null);
		ret.setAlbumName(null);
		ret.setTitleName(null);
		ret.setPlaylistName(null);
		ret.setCurrentPath(this.uri.toString());
		ret.setCurrentArtistName(null);
		ret.setCurrentAlbumName(null);
		ret.setCurrentTitleName(null);
		ret.setCurrentIndex(0);
		ret.setCurrentPosInMillis(0L);
		
		return ret;
	}

	@Override
	public List<InternalPlaylistAudioItem> getInternalPlaylistAudioItems() {
		// Returns a one-element list whose only item carries just the URI string as its path.
		List<InternalPlaylistAudioItem> ret = new ArrayList<InternalPlaylistAudioItem>();
		InternalPlaylistAudioItem newAudioItem = new InternalPlaylistAudioItem();
		newAudioItem.setPath(this.uri.toString());
		ret.add(newAudioItem);
		
		return ret;
	}

	@Override
	public Long getDurationInMillis(int i) {
		return null;
	}
}
