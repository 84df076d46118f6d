/*
 * Holds the current playback and buffering state in static fields, so any component of the app can
 * read what another has written. Each value has a static setter and getter that only assign or
 * return it, except position and duration. Those are kept as Long, with Integer setters that widen
 * and AsInteger getters that narrow with intValue. Narrowing keeps only the low 32 bits, so e.g.
 * 2147483648 ms reads back as -2147483648.
 */
package de.renlezo.brightsound.bl;

import android.graphics.Bitmap;

//static data that can be shared between all components of this app
public class BrightSoundSharedData {

	//true: All songs are buffered (either local files or streaming files)
	private static boolean allSongsBuffered = true;
	//true: The current song is totally buffered (either local files or streaming files)
	private static boolean currentSongBuffered = true;
	
	/**
	 * False until setPlayerPlaying is called.
	 */
	private static boolean playerPlaying;

	/**
	 * Null means no position or duration is known; the Integer setters keep that null as well.
	 */
	private static Long currentPosInMillis;
	private static Long currentDurationInMillis;
	
	/**
	 * Metadata of the current song; null until set.
	 */
	private static String currentArtist;
	private static String currentTitle;
	private static String currentPath;

	//the index of the current song inside the playlist. Can also be used for all songs
	private static Integer currentPlaylistItemIndex;

	//also valid when no audioItems are played
	private static Long currentAudioCollectionID;
	
	/**
	 * Buffering progress as plain ints, 0 until set; no range is enforced here.
	 */
	private static int nextSongsBufferedPercent;
	private static int currentSongBufferedPercent;
	
	/**
	 * Starts false; changed only through setActivityRunning.
	 */
	private static boolean activityRunning;

	/**
	 * Raised with setActivityAudioCollectionUpdateNeeded; nothing here resets it, so a caller must
	 * set it back to false.
	 */
	private static boolean activityAudioCollectionUpdateNeeded;

	/**
	 * The Bitmap is held by reference, so the object passed to the setter is the one every reader
	 * gets.
	 */
	private static Bitmap currentCoverArt;

	/**
	 * Starts false; changed only through setRemoteReceiverActive.
	 */
	private static boolean remoteReceiverActive;

	public static void setCurrentDurationInMillis(Long currentDurationInMillis) {
		BrightSoundSharedData.currentDurationInMillis = currentDurationInMillis;
	}

	/**
	 * Widens the Integer to Long and passes null through; e.g. 185000 becomes 185000L.
	 */
	public static void setCurrentDurationInMillis(Integer currentDurationInMillis) {
		if(currentDurationInMillis == null){
			BrightSoundSharedData.currentDurationInMillis = null;
		} else {
			BrightSoundSharedData.currentDurationInMillis = Long.valueOf(currentDurationInMillis.longValue());
		}
	}

	public static void setCurrentPosInMillis(Long currentPosInMillis) {
		BrightSoundSharedData.currentPosInMillis = currentPosInMillis;
	}

	/**
	 * Widens like the duration overload; null clears the position.
	 */
	public static void setCurrentPosInMillis(Integer currentPosInMillis) {
		if(currentPosInMillis == null){
			BrightSoundSharedData.currentPosInMillis = null;
		} else {
			BrightSoundSharedData.currentPosInMillis = Long.valueOf(currentPosInMillis.longValue());
		}
	}

	public static void setCurrentAudioCollectionID(Long currentAudioCollectionID) {
		BrightSoundSharedData.currentAudioCollectionID = currentAudioCollectionID;
	}

	public static void setPlayerPlaying(boolean playerPlaying) {
		BrightSoundSharedData.playerPlaying = playerPlaying;
	}

	public static void setCurrentSongBuffered(boolean currentSongBuffered) {
		BrightSoundSharedData.currentSongBuffered = currentSongBuffered;
	}

	public static void setAllSongsBuffered(boolean allSongsBuffered) {
		BrightSoundSharedData.allSongsBuffered = allSongsBuffered;
	}

	public static void setCurrentSongBufferedPercent(int currentSongBufferedPercent) {
		BrightSoundSharedData.currentSongBufferedPercent = currentSongBufferedPercent;
	}

	public static void setNextSongsBufferedPercent(int nextSongsBufferedPercent) {
		BrightSoundSharedData.nextSongsBufferedPercent = nextSongsBufferedPercent;
	}

	public static void setActivityRunning(boolean activityRunning) {
		BrightSoundSharedData.activityRunning = activityRunning;
	}

	public static boolean isActivityRunning() {
		return activityRunning;
	}

	public static boolean isAllSongsBuffered() {
		return allSongsBuffered;
	}

	public static boolean isPlayerPlaying() {
		return playerPlaying;
	}

	public static boolean isCurrentSongBuffered() {
		return currentSongBuffered;
	}

	public static Long getCurrentAudioCollectionID() {
		return currentAudioCollectionID;
	}

	public static Long getCurrentDurationInMillis() {
		return currentDurationInMillis;
	}

	/**
	 * Narrows with intValue; values up to Integer.MAX_VALUE ms come back unchanged, larger ones
	 * wrap around.
	 */
	public static Integer getCurrentDurationInMillisAsInteger() {
		if(currentDurationInMillis == null){
			return null;
		} else {
			return Integer.valueOf(currentDurationInMillis.intValue());
		}
	}

	public static Long getCurrentPosInMillis() {
		return currentPosInMillis;
	}

	/**
	 * Same narrowing as getCurrentDurationInMillisAsInteger, with null passed through.
	 */
	public static Integer getCurrentPosInMillisAsInteger() {
		if(currentPosInMillis == null){
			return null;
		} else {
			return Integer.valueOf(currentPosInMillis.intValue());
		}
	}

	public static int getCurrentSongBufferedPercent() {
		return currentSongBufferedPercent;
	}

	public static int getNextSongsBufferedPercent() {
		return nextSongsBufferedPercent;
	}

	public static void setCurrentCoverArt(Bitmap currentCoverArt) {
		BrightSoundSharedData.currentCoverArt = currentCoverArt;
	}

	public static Bitmap getCurrentCoverArt() {
		return currentCoverArt;
	}

	public static String getCurrentArtist() {
		return currentArtist;
	}

	public static String getCurrentPath() {
		return currentPath;
	}

	public static String getCurrentTitle() {
		return currentTitle;
	}

	public static void setCurrentArtist(String currentArtist) {
		BrightSoundSharedData.currentArtist = currentArtist;
	}

	public static void setCurrentPath(String currentPath) {
		BrightSoundSharedData.currentPath = currentPath;
	}

	public static void setCurrentTitle(String currentTitle) {
		BrightSoundSharedData.currentTitle = currentTitle;
	}

	public static void setRemoteReceiverActive(boolean remoteReceiverActive) {
		BrightSoundSharedData.remoteReceiverActive = remoteReceiverActive;
	}

	public static boolean isRemoteReceiverActive() {
		return remoteReceiverActive;
	}

	public static void setActivityAudioCollectionUpdateNeeded(boolean activityAudioCollectionUpdateNeeded) {
		BrightSoundSharedData.activityAudioCollectionUpdateNeeded = activityAudioCollectionUpdateNeeded;
	}

	public static boolean isActivityAudioCollectionUpdateNeeded() {
		return activityAudioCollectionUpdateNeeded;
	}

    /**
     * Null until set.
     */
    public static Integer getCurrentPlaylistItemIndex() {
        return currentPlaylistItemIndex;
    }

    public static void setCurrentPlaylistItemIndex(Integer currentPlaylistItemIndex) {
        BrightSoundSharedData.currentPlaylistItemIndex = currentPlaylistItemIndex;
    }
}
