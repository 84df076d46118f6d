/*
 * Converts between an AudioCollection and an XSPF playlist file. Export writes a version-1
 * "playlist" root with an optional title and two meta nodes, one for the current track and one for
 * its position. It then writes one track per item with creator, title, location and duration,
 * after first filling gaps from the media library. Import checks the root name and version, then
 * reads the meta nodes and the tracks. Track artists are matched against media store names, and
 * the result is stored as a new collection in the database. The current index is one-based in the
 * file and zero-based in memory, so an export followed by an import keeps it.
 */
package de.renlezo.brightsound.bl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides read/write access to XSPF Files (XML Shareable Playlist Format).<br><br>
 * 
 * functionality not fully implemented:
 * no annotation, no image, no album, no tracknum, no id, no extension
 */
public class XSPF {
	
	private static final String ARTIST_NODE_NAME = "creator";
	/**
	 * Shares its tag with TITLE_NODE_NAME; the playlist title is a child of the root, while a
	 * track title is a child of a track node.
	 */
	private static final String PLAYLIST_LABEL_NODE_NAME = "title";
	private static final String TITLE_NODE_NAME = "title";
	private static final String DURATION_NODE_NAME = "duration";
	private static final String LOCATION_NODE_NAME = "location";
	private static final String TRACK_NODE_NAME = "track";
	private static final String TRACK_LIST_NODE_NAME = "trackList";

	private static final String XSPF_META_NODE_NAME = "meta";
	private static final String XSPF_META_NODE_RELATION_ATTRIBUTE_NAME = "rel";
	/**
	 * These rel values tell the two meta nodes apart on import.
	 */
	private static final String XSPF_META_KEY_CURRENT_SONG_INDEX_RELATION_VALUE = "currentTrackIndex";
	private static final String XSPF_META_KEY_CURRENT_SONG_POS_RELATION_VALUE = "currentTrackPos";

	private static final String VERSION_ATTRIBUTE_NAME = "version";
	private static final String VERSION_VALUE = "1";
	private static final String ROOT_NODE_NAME = "playlist";
	
	/**
	 * Null and "" both count as no data; a string of spaces counts as data.
	 */
	private static boolean hasData(String value){
		if (value == null){
			return false;
		}
		return value.length() > 0;
	}
	
	/**
	 * Creates an .xspf file.
	 * 
	 * @param context Context
	 * @param collection Playlist to create the XSPF-File from.
	 * @param exportFile Name of the file
	 * @throws Exception Exception.
	 */
	public static void exportAsXSPF(Context context, AudioCollection collection, File exportFile) throws Exception {
		if (collection == null){
			throw new Exception("AudioCollection is null");
		}
		
		EasyXMLNode rootNode = new EasyXMLNode(ROOT_NODE_NAME, null, 
				VERSION_ATTRIBUTE_NAME, VERSION_VALUE, 
				"xmlns", "http://xspf.org/ns/0");
		if (hasData(collection.getLabel())){
			EasyXMLNode titleNode = rootNode.addNode(PLAYLIST_LABEL_NODE_NAME);
			titleNode.setContent(collection.getLabel());
		}
		
			// Current index 0 is written as "1"; import subtracts 1 again.
			rootNode.addNode(XSPF_META_NODE_NAME, (collection.getCurrentIndex() + 1) + "", XSPF_META_NODE_RELATION_ATTRIBUTE_NAME, XSPF_META_KEY_CURRENT_SONG_INDEX_RELATION_VALUE);
			rootNode.addNode(XSPF_META_NODE_NAME, collection.getCurrentPosInMillis() + "", XSPF_META_NODE_RELATION_ATTRIBUTE_NAME, XSPF_META_KEY_CURRENT_SONG_POS_RELATION_VALUE);
		
		EasyXMLNode trackListNode = rootNode.addNode(TRACK_LIST_NODE_NAME);
		
		AudioItems audioItems = collection.getItems();

			// Reassigning the loop variable changes only the values written for this track, not
			// which items the loop visits.
			for (InternalPlaylistAudioItem actAudioItem: audioItems.getInternalPlaylistAudioItems()){
				EasyXMLNode trackNode = trackListNode.addNode(TRACK_NODE_NAME);

				
				// try to get some missing values from the media library
				actAudioItem = BrightSoundUtil.addMissingDataFromMediaLibrary(
						context, actAudioItem);

				if (hasData(actAudioItem.getArtistName())){
					EasyXMLNode artiestNode = trackNode.addNode(ARTIST_NODE_NAME);
					artiestNode.setContent(actAudioItem.getArtistName());
				}
				if (hasData(actAudioItem.getTitleName())){
					EasyXMLNode titleNode = trackNode.addNode(TITLE_NODE_NAME);
					titleNode.setContent(actAudioItem.getTitleName());
				}
				if (hasData(actAudioItem.getPath())){
					EasyXMLNode locationNode = trackNode.addNode(LOCATION_NODE_NAME);
					locationNode.setContent(actAudioItem.getPath());
				}
				// Checked for null rather than with hasData because the duration is not a String;
				// it is written in its string form.
				if (actAudioItem.getDuration() != null){
					EasyXMLNode durationNode = trackNode.addNode(DURATION_NODE_NAME);
					durationNode.setContent(actAudioItem.getDuration() + "");
				}

			}
		
		rootNode.write(exportFile);
		
	}



	/**
	 * Reads an .xspf file and writes its tracks as a new internal audio
	 * collection to the database.
	 * 
	 * @return The id of the PlaylistAudioCollection added to the database.
	 */
	public static long importFromXSPF(Activity activity, BrightSoundDA da, File importFile) throws Exception {
		EasyXMLNode rootNode = EasyXMLNode.read(importFile);
		if (!rootNode.getName().equals(ROOT_NODE_NAME)){
			throw new Exception("Root node has wrong name");
		}	
		
		String actVersion = rootNode.getAttribute(VERSION_ATTRIBUTE_NAME, null);
		// The constant is on the left, so a missing version attribute, which defaults to null,
		// fails the check instead of throwing a NullPointerException.
		if (!VERSION_VALUE.equals(actVersion)){
			throw new Exception("Only XSPF Version 1 is supported");
		}
		
		String playlistLabel = getContentOrNull(rootNode, PLAYLIST_LABEL_NODE_NAME);
		// A missing playlist title falls back to "imported_playlist" before the label goes to
		// createUnusedLabel.
		playlistLabel = BrightSoundUtil.createUnusedLabel(da, EasyUtil.nullValue(playlistLabel, "imported_playlist"));
		
		if (BuildConfig.DEBUG){
			EasyAndroidLogger.debug("label = '" + playlistLabel + "'");	
		}
		
		// A file without a trackList node is rejected, whereas meta nodes are optional.
		EasyXMLNode trackListNode = rootNode.getFirstChildOrThrowException(TRACK_LIST_NODE_NAME);
		
		List<InternalPlaylistAudioItem> resultList = new ArrayList<InternalPlaylistAudioItem>();
		int actIndex = 0;

		int currentSongIndex = 0;
		long currentSongPosInMs = 0;
		
		// Without meta nodes, the index and position stay 0. Each matching node overwrites the
		// value, so the last one wins. Content "3" gives index 2, and empty or unparsable index
		// content gives 0 - 1 = -1.
		List<EasyXMLNode> metaNodeList = rootNode.getChildren(XSPF_META_NODE_NAME);
		for (EasyXMLNode metaNode: metaNodeList){
			if (metaNode.getAttribute(XSPF_META_NODE_RELATION_ATTRIBUTE_NAME, "", "").equals(XSPF_META_KEY_CURRENT_SONG_INDEX_RELATION_VALUE)){
				currentSongIndex = parseIntOrZero(metaNode.getContent()) - 1;
			}
			if (metaNode.getAttribute(XSPF_META_NODE_RELATION_ATTRIBUTE_NAME, "", "").equals(XSPF_META_KEY_CURRENT_SONG_POS_RELATION_VALUE)){
				currentSongPosInMs = parseLongOrZero(metaNode.getContent());
			}
		}
		
		
		if (BuildConfig.DEBUG){
			EasyAndroidLogger.debug("currentSongIndex = " + currentSongIndex + ", currentSongPosInMillis = " + currentSongPosInMs);	
		}
		
	
		//retrieve artist names from media store
		Collection<String> mediaLibArtistNames = MediaStoreDA.getArtistNames(activity);
		// Built once before the track loop so each track's lookup is a single map access; if two
		// names normalize alike, the later one wins.
		Map<String, String> normalizedNamesToCorrectNames = normalizeNames(mediaLibArtistNames);		
		
		// One-based and incremented only after a track succeeds, so the error message names the
		// node that failed.
		int nodeCounter = 1;
		for (EasyXMLNode actTrackNode: trackListNode.getChildren(TRACK_NODE_NAME)){
			InternalPlaylistAudioItem actItem = new InternalPlaylistAudioItem();
			try{
				String creator = getContentOrNull(actTrackNode, ARTIST_NODE_NAME);
				String title = getContentOrNull(actTrackNode, TITLE_NODE_NAME);
				String location = getContentOrNull(actTrackNode, LOCATION_NODE_NAME);
				if (BuildConfig.DEBUG){
					EasyAndroidLogger.debug("read path = '" + location + "'");	
				}
					
				if (BuildConfig.DEBUG){
					EasyAndroidLogger.debug("original path = >>" + location + "<<");	
				}
				if (location != null){
				
					if (location.startsWith("file:///")){
						Uri uri = Uri.parse(location);
						if (uri != null){
							location = uri.toString();
							if (BuildConfig.DEBUG){
								EasyAndroidLogger.debug("parsed uri: '" + uri + "'");	
							}
						}else{
							//cut "file://" from the url
							location = location.substring("file://".length());
						}
					}
				}
					
				if (BuildConfig.DEBUG){
					EasyAndroidLogger.debug("artist = '" + creator + "', title = '" + title + "', path = '" + location + "'");	
				}
				
				// Indexes are 0, 1, 2 and so on, in document order.
				actItem.setIndex(actIndex);
				if (location != null){
					actItem.setPath(location);
				}
				if (creator != null){
					creator = getMatchingArtistName(creator, normalizedNamesToCorrectNames);
					actItem.setArtistName(creator);
				}
				if (title != null){
					actItem.setTitleName(title);
				}
				
				actIndex++;
				resultList.add(actItem);
				nodeCounter++;
			}catch(Exception e){
				throw new Exception("Error while processing node #" + nodeCounter, e);
			}
		}
		
		if (BuildConfig.DEBUG){
			EasyAndroidLogger.debug("total items: " + resultList.size());
		}
		
		
		// The collection is built from the items, then given the current index and position read
		// from the meta nodes, before it is written to the database.
		InternalPlaylistAudioItems internalPlaylistAudioItems = new InternalPlaylistAudioItems(resultList);
		AudioCollection newAudioCollection = internalPlaylistAudioItems.createNewAudioCollection(playlistLabel);
		newAudioCollection.setCurrentIndex(currentSongIndex);
		newAudioCollection.setCurrentPosInMillis(currentSongPosInMs);
		
		if (BuildConfig.DEBUG){
			EasyAndroidLogger.debug("audio collection created");	
		}
		
		long createdId = da.writeNewInternalAudioCollection(newAudioCollection, internalPlaylistAudioItems);
		
		if (BuildConfig.DEBUG){
			EasyAndroidLogger.debug("audio collection written to DB");	
		}
		
		return createdId;
	}
	
	/**
	 * Keys are normalized names and values are the original spellings, so a lookup by a normalized
	 * name returns the media store spelling.
	 */
	private static Map<String, String> normalizeNames(Collection<String> names){
		Map<String, String> result = new HashMap<String, String>();
		for (String actName: names){
			String actNormalizedName = NameNormalizer.normalizeName(actName);
			result.put(actNormalizedName, actName);
		}
		return result;
	}

	/**
	 * Null and unparsable text both give 0; surrounding whitespace is trimmed first, so " 5 "
	 * parses to 5.
	 */
	private static int parseIntOrZero(String text){
		if (text == null){
			return 0;
		}
		try{
			return Integer.parseInt(text.trim());
		}catch(Exception e){
			return 0;
		}
	}

	private static long parseLongOrZero(String text){
		if (text == null){
			return 0;
		}
		try{
			return Long.parseLong(text.trim());
		}catch(Exception e){
			return 0;
		}
	}
	

	/**
	 * Returns the media store spelling when the normalized creator matches a normalized media
	 * store name; otherwise the creator is returned unchanged.
	 */
	private static String getMatchingArtistName(String creator, Map<String, String> normalizedNamesToCorrectNames) throws Exception{
		String normalizedName = NameNormalizer.normalizeName(creator);
		String result = normalizedNamesToCorrectNames.get(normalizedName);
		if (result == null){
			return creator;
		}else{
			return result;
		}
	}
	
	/**
	 * Reads only the first child with that name; a missing child gives null instead of an
	 * exception.
	 */
	private static String getContentOrNull(EasyXMLNode node, String childName) throws Exception{
		EasyXMLNode firstChildOrNull = node.getFirstChildOrNull(childName);
		if (firstChildOrNull == null){
			return null;
		}else{
			return firstChildOrNull.getContent();
		}
	}
}
