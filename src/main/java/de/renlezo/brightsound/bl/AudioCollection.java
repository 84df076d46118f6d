/*
 * Holds the saved state of one audio collection: where its items come from (type plus path or
 * artist, album and title names), a playback cursor (current index, position, and cached metadata
 * and duration of the current item) and an AudioItems list that init builds. Typically
 * readFromXMLNode or the setters fill the fields, init builds items and clamps currentIndex, and
 * then nextIndex or setIndex move the cursor, refresh the cached fields from items and write the
 * whole object through BrightSoundDA.updateAudioCollection. Most editing methods first turn a
 * non-internal collection into an INTERNAL_PLAYLIST, because they only work on
 * InternalPlaylistAudioItems, then shift currentIndex to follow the edit and persist it.
 * addToXMLNode and readFromXMLNode use the same attribute names, and null strings and a null
 * duration are left out.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;
import android.net.Uri;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyXMLNode;
import de.renlezo.generalclasses.bl.StopWatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * There is only the implicit no-argument constructor, so fields start at Java defaults (null
 * strings, index 0, items null) until setters, readFromXMLNode or init fill them; every method
 * that touches items needs init or convertToInternalPlaylist first.
 */
public class AudioCollection {
	/**
	 * Element name of the child node that addToXMLNode creates; readFromXMLNode receives an
	 * already chosen node and does not check this name.
	 */
	public static final String XML_NODE_NAME = "audioCollection";
	private static final String XML_ATTRIBUTE_NAME_TYPE = "type";
	private static final String XML_ATTRIBUTE_NAME_ID = "audioCollectionID";
	private static final String XML_ATTRIBUTE_NAME_LABEL = "label";
	private static final String XML_ATTRIBUTE_NAME_AUTOMATIC_DELETION_ALLOWED = "automaticDeletionAllowed";
	private static final String XML_ATTRIBUTE_NAME_LAST_ACCESS_TIME = "lastAccessTime";
	private static final String XML_ATTRIBUTE_NAME_PATH = "path";
	private static final String XML_ATTRIBUTE_NAME_ARTIST_NAME = "artistName";
	private static final String XML_ATTRIBUTE_NAME_ALBUM_NAME = "albumName";
	private static final String XML_ATTRIBUTE_NAME_TITLE_NAME = "titleName";
	private static final String XML_ATTRIBUTE_NAME_PLAYLIST_NAME = "playlistName";
	private static final String XML_ATTRIBUTE_NAME_CURRENT_PATH = "currentPath";
	private static final String XML_ATTRIBUTE_NAME_CURRENT_ARTIST_NAME = "currentArtistName";
	private static final String XML_ATTRIBUTE_NAME_CURRENT_ALBUM_NAME = "currentAlbumName";
	private static final String XML_ATTRIBUTE_NAME_CURRENT_TITLE_NAME = "currentTitleName";
	private static final String XML_ATTRIBUTE_NAME_CURRENT_INDEX = "currentIndex";
	private static final String XML_ATTRIBUTE_NAME_CURRENT_POS_IN_MILLIS = "currentPosInMillis";

	/**
	 * This attribute is written only when the duration is non-null, and reading falls back to -1
	 * when it is absent.
	 */
	private static final String XML_ATTRIBUTE_NAME_DURATION_IN_MILLIS = "currentDurationInMillis";
	/**
	 * Decides which AudioItems implementation init builds; the constant's name is stored in XML
	 * and parsed back with valueOf, so renaming a constant stops stored XML from reading back.
	 */
	public static enum Type {
		AUDIO_FILE,
		DIR,
		PLAYLIST_FILE,
		ARTIST,
		ALBUM,
		TITLE,
		INTERNAL_PLAYLIST;
	}

	/**
	 * moveItem(int, MoveDirection, ...) returns index + 1 for DOWN and index - 1 for UP.
	 */
	public static enum MoveDirection {
		UP,
		DOWN;
	}

	/**
	 * Chooses which InternalPlaylistAudioItems ordering method order() calls.
	 */
	public static enum OrderType {
		PathArtistTitle,
		Randomize,
	}

	/**
	 * Key passed to every BrightSoundDA call and to InternalPlaylistAudioItems for this
	 * collection.
	 */
	private long id;
	private String label;
	/**
	 * Epoch milliseconds from System.currentTimeMillis, set only when nextIndex or setIndex
	 * succeed.
	 */
	private long lastAccessTime;
	/**
	 * path, artistName, albumName, titleName and playlistName describe the source for init;
	 * convertToInternalPlaylist sets all five to null.
	 */
	private String path;
	private String artistName;
	private String albumName;
	private String titleName;
	private String playlistName;
	/**
	 * The four current* strings cache the item at currentIndex; only
	 * updateCurrentArtistAlbumTitleAndPathBasedOnCurrentIndex or the setters change them, so the
	 * index-shifting edit methods leave them as they were.
	 */
	private String currentPath;
	private String currentArtistName;
	private String currentAlbumName;
	private String currentTitleName;
	/**
	 * Zero-based index into items; init resets it to 0 when it is outside 0..size-1.
	 */
	private int currentIndex;
	private long currentPosInMillis;
	/**
	 * null means unknown; readDurationOfCurrentItem treats any non-positive value as unknown and
	 * looks it up again.
	 */
	private Long currentDurationInMillis = null;
	private Type type;
	/**
	 * null until init or convertToInternalPlaylist assigns it.
	 */
	private AudioItems items;
	private boolean automaticDeletionAllowed;

	/**
	 * Requires items to be built; the five values are read with currentIndex, so that index must
	 * be valid for the items getters.
	 */
	public void updateCurrentArtistAlbumTitleAndPathBasedOnCurrentIndex() {
		this.currentTitleName = items.getTitleName(currentIndex);
		this.currentAlbumName = items.getAlbumName(currentIndex);
		this.currentArtistName = items.getArtistName(currentIndex);
		this.currentPath = items.getPath(currentIndex);
		this.currentDurationInMillis = items.getDurationInMillis(currentIndex);
		
		// Normalises non-positive durations to null, so for example 0 becomes null and
		// readDurationOfCurrentItem will look the duration up again.
		if (this.currentDurationInMillis != null && this.currentDurationInMillis <= 0){
			this.currentDurationInMillis = null;
		}
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: currentDurationInMillis = " + this.currentDurationInMillis);
	}
	
	public AudioItems getItems() {
		return items;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Stores the value as given, without the non-positive-to-null normalisation done elsewhere.
	 */
	public void setCurrentDurationInMillis(Long currentDurationInMillis) {
		this.currentDurationInMillis = currentDurationInMillis;
	}

	public Long getCurrentDurationInMillis() {
		return currentDurationInMillis;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getPlaylistName() {
		return playlistName;
	}

	public void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public String getCurrentArtistName() {
		return currentArtistName;
	}

	public void setCurrentArtistName(String currentArtistName) {
		this.currentArtistName = currentArtistName;
	}

	public String getCurrentAlbumName() {
		return currentAlbumName;
	}

	public void setCurrentAlbumName(String currentAlbumName) {
		this.currentAlbumName = currentAlbumName;
	}

	public String getCurrentTitleName() {
		return currentTitleName;
	}

	public void setCurrentTitleName(String currentTitleName) {
		this.currentTitleName = currentTitleName;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public long getCurrentPosInMillis() {
		return currentPosInMillis;
	}

	public void setCurrentPosInMillis(long currentPosInMillis) {
		this.currentPosInMillis = currentPosInMillis;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public boolean getAutomaticDeletionAllowed() {
		return automaticDeletionAllowed;
	}

	public void setAutomaticDeletionAllowed(boolean automaticDeletionAllowed) {
		this.automaticDeletionAllowed = automaticDeletionAllowed;
	}

	/**
	 * Delegates to items at currentIndex, so init must have run.
	 */
	public Uri getUriOfCurrentItem(Context context) throws Exception {
		return items.getUri(context, currentIndex);
	}

	/**
	 * Collects up to itemsCount URIs from currentIndex onward and stops at the end without
	 * wrapping; with currentIndex 8, size 10 and itemsCount 5 only indices 8 and 9 are returned,
	 * and itemsCount 0 gives an empty list.
	 */
	public List<Uri> getUrisOfCurrentAndNextItems(Context context, int itemsCount) throws Exception{
		List<Uri> result = new ArrayList<Uri>();
		for(int i = 0; i < itemsCount; i++){
			int index = currentIndex + i;
			if (index >= items.getSize()){
				return result;
			}
			result.add(items.getUri(context, index));
		}
		return result;
	}
	
	/**
	 * Any underflow jumps to the last item and any overflow to the first, regardless of distance:
	 * with size 5, currentIndex 3 and increment 3, newIndex 6 becomes 0 (not 1) when loop is set,
	 * otherwise the call returns false.
	 */
	public boolean nextIndex(int increment, boolean loop, BrightSoundDA dba)	throws Exception {
		int newIndex = currentIndex + increment;
		int amount = items.getSize();
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("next index would be " + newIndex +", amount = "+amount+", loop = "+loop);
		if (newIndex < 0){
			if (loop){
				newIndex = amount - 1;
			}else{
				// Returning false here leaves all state unchanged and writes nothing.
				return false;
			}
		}else if (newIndex >= amount){
			if (loop){
				newIndex = 0;
			}else{
				return false;
			}
		}
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("new index = " + newIndex);
		this.currentIndex = newIndex;
		// A newly selected item starts playing from its beginning.
		this.currentPosInMillis = 0;
		
		// The cached fields are refreshed before the write so that the stored row carries the new
		// item's metadata.
		updateCurrentArtistAlbumTitleAndPathBasedOnCurrentIndex();
		this.lastAccessTime = System.currentTimeMillis();
		// By this point the in-memory cursor has already moved and stays moved if the write
		// throws; the cause is wrapped in the new exception.
		try {
			dba.updateAudioCollection(id, this);
		} catch (Exception e) {
			throw new Exception("Could not write audio collection to database", e);
		}
		
		return true;
	}
	
	/**
	 * Same steps as nextIndex but with an absolute index and no wrapping; an out-of-range index
	 * returns false and changes nothing.
	 */
	public boolean setIndex(int newIndex, BrightSoundDA dba) throws Exception {
		int amount = items.getSize();
		if ((newIndex < 0) || (newIndex >= amount)){
			return false;
		}
		
		this.currentIndex = newIndex;
		this.currentPosInMillis = 0;
		
		updateCurrentArtistAlbumTitleAndPathBasedOnCurrentIndex();
		this.lastAccessTime = System.currentTimeMillis();
		try {
			dba.updateAudioCollection(id, this);
		} catch (Exception e) {
			throw new Exception("Could not write audio collection to database", e);
		}
		
		return true;
	}
	
	/**
	 * Only the three path-based types are checked against the file system; media store and
	 * internal playlist collections always return false.
	 */
	public boolean hasErrorPathPointsToNotExistingFileOrDir(){
		boolean result = false;
		if (this.type == Type.PLAYLIST_FILE || this.type == Type.DIR || this.type == Type.AUDIO_FILE){
			File file = new File(this.path);
			if (!file.exists()){
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * ARTIST queries by artist alone, ALBUM by artist and album, TITLE by artist and title, and
	 * INTERNAL_PLAYLIST loads its items from the database by id.
	 */
	public void init(Context context, BrightSoundDA dba) throws Exception {
		if (type == Type.INTERNAL_PLAYLIST){
			items = new InternalPlaylistAudioItems(id, dba);
		}else if (type == Type.PLAYLIST_FILE){
			items = new M3UPlaylistFileAudioCollection(new File(path));
		}else if (type == Type.DIR){
			items = new DirAudioItems(new File(path));
		}else if (type == Type.AUDIO_FILE){
			items = new AudioFileAudioItems(BrightSoundUtil.filePathOrUriToUriOrNull(path));
		}else if (type == Type.ARTIST){
			items = new MediaStoreAudioItems(context, artistName, null, null);
		}else if (type == Type.ALBUM){
			items = new MediaStoreAudioItems(context, artistName, albumName, null);
		}else if (type == Type.TITLE){
			items = new MediaStoreAudioItems(context, artistName, null, titleName);
		}else{
			// A null type also ends here.
			throw new Exception("Unknown type: " + type);
		}
		
		// Guards against a stored index that no longer fits, for example index 12 stored for a
		// directory that now holds 10 files becomes 0; the cached current fields are not refreshed
		// here.
		if (!((this.currentIndex >= 0) && (this.currentIndex < this.items.getSize()))){
			this.currentIndex = 0;
		}
	}

	/**
	 * Lets toString show a null field as bare null and a string value in quotes, so the two can be
	 * told apart.
	 */
	private String inQuotesIfNotNull(String s){
		String result;
		if (s == null){
			result = "null";
		}else{
			result = "\""+s+"\"";
		}
		return result;
	}
	
	/**
	 * The item count appears only once items has been built.
	 */
	@Override
	public String toString() {
		String itemsAmountStr = "";
		if (items != null){
			itemsAmountStr = ", #items: "+items.getSize();
		}
		return "AudioCollection {id=" + id + ", label=" + inQuotesIfNotNull(label) + ", lastAccessTime="
				+ lastAccessTime + "("+BrightSoundUtil.formatTimestamp(lastAccessTime)+"), path=" + inQuotesIfNotNull(path) + ", artistName=" + inQuotesIfNotNull(artistName)
				+ ", albumName=" + inQuotesIfNotNull(albumName) + ", titleName=" + inQuotesIfNotNull(titleName)
				+ ", playlistName=" + inQuotesIfNotNull(playlistName) + ", currentPath=" +  inQuotesIfNotNull(currentPath)
				+ ", currentArtistName=" +  inQuotesIfNotNull(currentArtistName) + ", currentAlbumName=" + inQuotesIfNotNull(currentAlbumName)
				+ ", currentTitleName=" + inQuotesIfNotNull(currentTitleName) + ", currentIndex=" + currentIndex
				+ ", currentPosInMillis=" + currentPosInMillis + ", currentDurationInMillis=" + currentDurationInMillis
				+ ", type=" + type + itemsAmountStr +"}";
	}

	/**
	 * id, type, label, deletion flag, access time, index and position are always written; optional
	 * strings and the duration are added only when non-null, so readFromXMLNode's null defaults
	 * bring them back as null.
	 */
	public void addToXMLNode (EasyXMLNode parentNode) throws Exception {
		EasyXMLNode childNode = parentNode.addNode(XML_NODE_NAME);
		childNode.setAttribute(XML_ATTRIBUTE_NAME_ID, id);
		childNode.setAttribute(XML_ATTRIBUTE_NAME_TYPE, ""+type);
		childNode.setAttribute(XML_ATTRIBUTE_NAME_LABEL, label);
		childNode.setAttribute(XML_ATTRIBUTE_NAME_AUTOMATIC_DELETION_ALLOWED, ""+automaticDeletionAllowed);
		childNode.setAttribute(XML_ATTRIBUTE_NAME_LAST_ACCESS_TIME, ""+lastAccessTime);
	    if (path != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_PATH, path);
	    if (artistName != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_ARTIST_NAME, artistName);
	    if (albumName != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_ALBUM_NAME, albumName);
	    if (titleName != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_TITLE_NAME, titleName);
	    if (playlistName != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_PLAYLIST_NAME, playlistName);
	    if (currentPath != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_CURRENT_PATH, currentPath);
	    if (currentArtistName != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_CURRENT_ARTIST_NAME, currentArtistName);
	    if (currentAlbumName != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_CURRENT_ALBUM_NAME, currentAlbumName);
	    if (currentTitleName != null) childNode.setAttribute(XML_ATTRIBUTE_NAME_CURRENT_TITLE_NAME, currentTitleName);
        childNode.setAttribute(XML_ATTRIBUTE_NAME_CURRENT_INDEX, ""+currentIndex);
        childNode.setAttribute(XML_ATTRIBUTE_NAME_CURRENT_POS_IN_MILLIS, ""+currentPosInMillis);
        
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: currentDurationInMillis = " + currentDurationInMillis);
        if (currentDurationInMillis != null){
            childNode.setAttribute(XML_ATTRIBUTE_NAME_DURATION_IN_MILLIS, ""+currentDurationInMillis);
        }
	}

	/**
	 * type and label must be present, and type must match a Type constant name or valueOf throws;
	 * items is not built, so callers run init afterwards.
	 */
	public static AudioCollection readFromXMLNode(EasyXMLNode childNode) throws Exception {
		AudioCollection result = new AudioCollection();

		result.id = childNode.getAttributeAsLong(XML_ATTRIBUTE_NAME_ID);
	    result.type = Type.valueOf(childNode.getAttributeAsStringOrException(XML_ATTRIBUTE_NAME_TYPE));
	    result.label = childNode.getAttributeAsStringOrException(XML_ATTRIBUTE_NAME_LABEL);
	    result.automaticDeletionAllowed = childNode.getAttributeAsBoolean(XML_ATTRIBUTE_NAME_AUTOMATIC_DELETION_ALLOWED);
		result.lastAccessTime = childNode.getAttributeAsLong(XML_ATTRIBUTE_NAME_LAST_ACCESS_TIME);
	    result.path = childNode.getAttribute(XML_ATTRIBUTE_NAME_PATH, null, null);
	    result.artistName = childNode.getAttribute(XML_ATTRIBUTE_NAME_ARTIST_NAME, null, null);
	    result.albumName = childNode.getAttribute(XML_ATTRIBUTE_NAME_ALBUM_NAME, null, null);
	    result.titleName = childNode.getAttribute(XML_ATTRIBUTE_NAME_TITLE_NAME, null, null);
	    result.playlistName = childNode.getAttribute(XML_ATTRIBUTE_NAME_PLAYLIST_NAME, null, null);
	    result.currentPath = childNode.getAttribute(XML_ATTRIBUTE_NAME_CURRENT_PATH, null, null);
	    result.currentArtistName = childNode.getAttribute(XML_ATTRIBUTE_NAME_CURRENT_ARTIST_NAME, null, null);
	    result.currentAlbumName = childNode.getAttribute(XML_ATTRIBUTE_NAME_CURRENT_ALBUM_NAME, null, null);
	    result.currentTitleName = childNode.getAttribute(XML_ATTRIBUTE_NAME_CURRENT_TITLE_NAME, null, null);
        result.currentIndex = childNode.getAttributeAsInt(XML_ATTRIBUTE_NAME_CURRENT_INDEX);
        result.currentPosInMillis = childNode.getAttributeAsLong(XML_ATTRIBUTE_NAME_CURRENT_POS_IN_MILLIS);

        //-1 marks a missing duration attribute
        result.currentDurationInMillis = childNode.getAttributeAsLong(XML_ATTRIBUTE_NAME_DURATION_IN_MILLIS, -1, -1);
        // A stored 0 or a missing attribute both end up as null, matching the normalisation in
        // updateCurrentArtistAlbumTitleAndPathBasedOnCurrentIndex.
        if ((result.currentDurationInMillis == -1) || (result.currentDurationInMillis <= 0)){
        	result.currentDurationInMillis = null;
        }
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: currentDurationInMillis = " + result.currentDurationInMillis);
        
	    return result;
	}

	/**
	 * Moves one item a single step and records nested timings in stopWatchParent under
	 * stopWatchParentLabel; a non-internal collection is converted first.
	 */
	public int moveItem(int index, MoveDirection direction, BrightSoundDA dba, StopWatch stopWatchParent, String stopWatchParentLabel) throws Exception {
		stopWatchParent.start("ac_moveItem", stopWatchParentLabel);
		if (type != Type.INTERNAL_PLAYLIST){
			// Each start names a timer and its parent timer, and the matching stop uses the same
			// name.
			stopWatchParent.start("ac_convertToInternalPlaylist", "ac_moveItem");
			convertToInternalPlaylist(dba);
			stopWatchParent.stop("ac_convertToInternalPlaylist");
		}
		
		InternalPlaylistAudioItems internalItems;
		// After conversion items should be internal; this check guards the cast.
		if (this.items instanceof InternalPlaylistAudioItems){
			internalItems = (InternalPlaylistAudioItems)this.items;
		}else{
			throw new Exception("items are not of type InternalPlaylistAudioItems");
		}
		
		stopWatchParent.start("internalItems_moveItem", "ac_moveItem");
		internalItems.moveItem(id, index, direction, dba);
		stopWatchParent.stop("internalItems_moveItem");
		
		stopWatchParent.start("ac_updateIndex", "ac_moveItem");
		// Moving a neighbour into the current slot shifts the current item the other way: with
		// currentIndex 5, moving item 4 DOWN gives 4, moving item 6 UP gives 6, and moving item 5
		// itself DOWN gives 6.
		boolean currentIndexChanged = false;
		if ((direction == MoveDirection.DOWN) && (index == currentIndex - 1)){
			currentIndex--;
			currentIndexChanged = true;
		}else if ((direction == MoveDirection.UP) && (index == currentIndex + 1)){
			currentIndex++;
			currentIndexChanged = true;
		}else if (index == currentIndex){
			if (direction == MoveDirection.DOWN){
				currentIndex++;
			}else{
				currentIndex--;
			}
			currentIndexChanged = true;
		}
		stopWatchParent.stop("ac_updateIndex");
		
		// The new item order was already saved by internalItems.moveItem, so the row is written
		// only when the index changed.
		if (currentIndexChanged){
			stopWatchParent.start("da_updateAudioCollection", "ac_moveItem");
			dba.updateAudioCollection(id, this);	//write new index
			stopWatchParent.stop("da_updateAudioCollection");
		}
		
		// Returns the moved item's new position, for example index 3 moved DOWN returns 4.
		int result;
		if (direction == MoveDirection.DOWN){
			result = index + 1;
		}else{
			result = index - 1;
		}
		stopWatchParent.stop("ac_moveItem");
		return result;
	}

	/**
	 * Snapshots the current items as an internal list, saves that list under id, switches type,
	 * and then writes the collection row with the cleared source fields.
	 */
	public void convertToInternalPlaylist(BrightSoundDA dba) throws Exception {
		List<InternalPlaylistAudioItem> internalPlaylistItems = items.getInternalPlaylistAudioItems();
		
		InternalPlaylistAudioItems internalItems = new InternalPlaylistAudioItems(internalPlaylistItems);
		items = internalItems;
		dba.updateInternalPlaylistAudioItems(id, internalItems);
		type = Type.INTERNAL_PLAYLIST;
		// The items now come from the database, so the source fields are cleared and addToXMLNode
		// will omit them.
		path = null;
		artistName = null;
		albumName = null;
		titleName = null;
		playlistName = null;
		dba.updateAudioCollection(id, this);	//write other data
	}

	/**
	 * Returns the removed item; only removals before the current item shift the index, for example
	 * currentIndex 5 and removing 2 gives 4, while removing 5 leaves the index at 5.
	 */
	public InternalPlaylistAudioItem removeItem(int indexToBeRemoved, BrightSoundDA dba) throws Exception {
		if (type != Type.INTERNAL_PLAYLIST){
			convertToInternalPlaylist(dba);
		}
		
		InternalPlaylistAudioItems internalItems;
		if (this.items instanceof InternalPlaylistAudioItems){
			internalItems = (InternalPlaylistAudioItems)this.items;
		}else{
			throw new Exception("items are not of type InternalPlaylistAudioItems");
		}
		
		InternalPlaylistAudioItem result = internalItems.removeItem(id, indexToBeRemoved, dba);
		
		if (indexToBeRemoved < currentIndex){
			currentIndex--;
			dba.updateAudioCollection(id, this);	//write new index
		}
		
		return result;
	}

	/**
	 * Only an insertion before the current item shifts the index: with currentIndex 3, inserting
	 * at 1 gives 4, while inserting at 3 or later leaves 3.
	 */
	public void addItem(InternalPlaylistAudioItem item, int indexToBeAdded, BrightSoundDA dba) throws Exception {
		if (type != Type.INTERNAL_PLAYLIST){
			convertToInternalPlaylist(dba);
		}
		
		InternalPlaylistAudioItems internalItems;
		if (this.items instanceof InternalPlaylistAudioItems){
			internalItems = (InternalPlaylistAudioItems)this.items;
		}else{
			throw new Exception("items are not of type InternalPlaylistAudioItems");
		}
		
		internalItems.addItem(id, item, indexToBeAdded, dba);
		
		if (indexToBeAdded < currentIndex){
			currentIndex++;
			dba.updateAudioCollection(id, this);	//write new index
		}
	}

	/**
	 * Unlike the other edit methods this one does not convert and throws unless the collection is
	 * already an internal playlist; the index shifts by the number of added items, so currentIndex
	 * 4 with three items inserted at 2 becomes 7.
	 */
	public void addAudioCollectionItems(Context context, InternalPlaylistAudioItems audioCollectionItemsToBeAdded, int indexToBeAdded, BrightSoundDA dba) throws Exception {
		InternalPlaylistAudioItems internalItems;
		if (this.items instanceof InternalPlaylistAudioItems){
			internalItems = (InternalPlaylistAudioItems)this.items;
		}else{
			throw new Exception("items are not of type InternalPlaylistAudioItems");
		}
		
		List<InternalPlaylistAudioItem> internalItemsToBeAdded = audioCollectionItemsToBeAdded.getInternalPlaylistAudioItems();
		
		internalItems.addAllItems(id, internalItemsToBeAdded, indexToBeAdded, dba);
		
		if (indexToBeAdded < currentIndex){
			currentIndex += internalItemsToBeAdded.size();
			dba.updateAudioCollection(id, this);	//write new index
		}
	}

	/**
	 * Updates the field and only the label column, not the whole row.
	 */
	public void changeLabel(String newLabel, BrightSoundDA dba) throws Exception {
		label = newLabel;
		dba.updateAudioCollectionLabel(id,newLabel);
	}

	/**
	 * Unlike the one-argument setter, this overload also persists the flag column.
	 */
	public void setAutomaticDeletionAllowed(boolean automaticDeletionAllowed, BrightSoundDA dba) throws Exception {
		this.automaticDeletionAllowed = automaticDeletionAllowed;
		dba.updateAudioCollectionAutomaticDeletionAllowed(id,automaticDeletionAllowed);
	}

	/**
	 * The parameter type hides the field, so the collection's own type is read through this.type.
	 */
	public void order(OrderType type, BrightSoundDA dba) throws Exception {
		if (this.type != Type.INTERNAL_PLAYLIST){
			convertToInternalPlaylist(dba);
		}
		InternalPlaylistAudioItems internalItems;
		if (this.items instanceof InternalPlaylistAudioItems){
			internalItems = (InternalPlaylistAudioItems)this.items;
		}else{
			throw new Exception("items are not of type InternalPlaylistAudioItems");
		}
		
		// Each ordering method takes the current index and the value it returns becomes
		// currentIndex.
		if (type == OrderType.Randomize){
			currentIndex = internalItems.orderRandomly(id, currentIndex, dba);
		}else if (type == OrderType.PathArtistTitle){
			currentIndex = internalItems.orderByPathArtistTitle(id, currentIndex, dba);
		}else{
			throw new Exception("Unknown order type: "+type);
		}
		// Saves the reordered items first, then the row with the new index.
		dba.updateInternalPlaylistAudioItems(id, internalItems);
		dba.updateAudioCollection(id, this);	//write new index
	}

	/**
	 * Uses a cached positive duration if present, otherwise reads the file behind currentPath if
	 * it exists, otherwise looks up artist and title in the media store; it saves only when
	 * saveIfDurationIsNew is set and a value was found, and returns null when nothing was found.
	 */
	public Long readDurationOfCurrentItem(Context context, BrightSoundDA dba, boolean saveIfDurationIsNew) throws Exception {
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: known duration in millis: " + this.currentDurationInMillis + "; saveIfDurationIsNew = " + saveIfDurationIsNew);
		Long result = null;
		if (this.currentDurationInMillis != null && this.currentDurationInMillis > 0){
			return currentDurationInMillis;
		}
		
		File currentFile = BrightSoundUtil.fromUriOrFileGetFileOrNull(currentPath);
		boolean fileExists = false;
		if (currentFile != null){
			fileExists = currentFile.exists();
		}
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: currentPath = '"+currentPath+"', currentFile = '"+currentFile+"', fileExists = " + fileExists);
		if (this.currentPath != null && this.currentPath.length() > 0 && fileExists){
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: read duration from file");
			this.currentDurationInMillis = MediaStoreDA.getDurationForFile(context, currentFile);
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: duration of path '"+currentPath+"' = " + this.currentDurationInMillis);
			// A null result from the file lookup falls through to the artist and title lookup
			// below.
			if (this.currentDurationInMillis != null){
				if (saveIfDurationIsNew){
					if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: saved duration");
					dba.updateAudioCollection(id, this);
				}
				
				result = currentDurationInMillis;
				return result;
			}
		}else{
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: DON'T read duration from file");
		}
		
		// Both names are needed for this lookup; a null result from it is cached and returned as
		// null.
		if (this.currentArtistName != null && this.currentTitleName != null){
			this.currentDurationInMillis = MediaStoreDA.getDuration(context, this.currentArtistName, this.currentTitleName);
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: duration of artist '"+currentArtistName+"' and title '"+currentTitleName+"' = " + this.currentDurationInMillis);
			if (this.currentDurationInMillis != null){
				if (saveIfDurationIsNew){
					dba.updateAudioCollection(id, this);
				}
				if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: saved duration");
			}
			result = currentDurationInMillis;
		}else{
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: DON'T read duration from artist/title");
		}
		
		return result;
	
	}

	/**
	 * The position that internalItems.moveItem actually used drives the index shift.
	 */
	public void moveItem(int oldPosition, int newPosition, BrightSoundDA dba) throws Exception{
		if (type != Type.INTERNAL_PLAYLIST){
			convertToInternalPlaylist(dba);
		}
		
		InternalPlaylistAudioItems internalItems;
		if (this.items instanceof InternalPlaylistAudioItems){
			internalItems = (InternalPlaylistAudioItems)this.items;
		}else{
			throw new Exception("items are not of type InternalPlaylistAudioItems");
		}
		
		int useNewPos = internalItems.moveItem(id, oldPosition, newPosition, dba);
		
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("currentIndex before = " + this.currentIndex + ", oldIndex = " + oldPosition + ", newIndex = "+newPosition+", useNewPos = " + useNewPos);
		// With currentIndex 5: moving 5 to 2 gives 2, moving 7 to 3 gives 6, and moving 2 to 8
		// gives 4; moves entirely on one side of the current item leave it unchanged.
		if (oldPosition == this.currentIndex){
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("set current index to newIndex");
			this.currentIndex = useNewPos;
		}else if (useNewPos <= this.currentIndex && oldPosition >= this.currentIndex){
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("inc current index");
			this.currentIndex ++;
		}else if (oldPosition < this.currentIndex && useNewPos >= this.currentIndex){
			if (BuildConfig.DEBUG) EasyAndroidLogger.debug("dec current index");
			this.currentIndex --;
		}
		
		if (BuildConfig.DEBUG) EasyAndroidLogger.debug("new current index = " + this.currentIndex);

		// The row is written on every call, whether or not the index changed.
		dba.updateAudioCollection(id, this);
		
	}

	
}
