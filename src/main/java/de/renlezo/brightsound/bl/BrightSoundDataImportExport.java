/*
 * Serializes the app's stored data into one XML tree under a fixed root node and reads it back.
 * Export gathers all audio collections, internal playlists keyed by ID, equalizer presets, options
 * and network connections from BrightSoundDA, then writes the tree to a stream or file. Import
 * reads the tree, checks the root name, clears existing collections and equalizer settings, and
 * writes everything back. Passing a null BrightSoundDA skips the writes shown here, which makes a
 * parsing pass; file imports run that pass first.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;

import de.renlezo.brightsound.bl.bufferedmedia.NetworkConnectionManager;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.generalclasses.bl.EasyXMLNode;
import de.renlezo.generalclasses.bl.ReturnableObject;

import java.io.File;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public class BrightSoundDataImportExport {
	private static final String ROOT_NODE_NAME = "BrightSoundData";
	private static final String AUDIO_COLLECTIONS_NODE_NAME = "audioCollections";
	private static final String INTERNAL_PLAYLISTS_NODE_NAME = "internalPlaylists";
	private static final String EQUALIZER_NODE_NAME = "equalizer";
	private static final String OPTIONS_NODE_NAME = "options";
	private static final String NETWORK_CONNECTIONS_NODE_NAME = "networkConnections";

	/**
	 * Builds the same tree as the file variant below and differs only in the write target.
	 */
	public static void exportData(BrightSoundDA brightSoundDA, OutputStream out) throws Exception {
		EasyXMLNode rootNode = new EasyXMLNode(ROOT_NODE_NAME);

		EasyXMLNode audioCollectionsNode = rootNode.addNode(AUDIO_COLLECTIONS_NODE_NAME);
		for (AudioCollection audioCollection:brightSoundDA.getAllAudioCollections()){
			audioCollection.addToXMLNode(audioCollectionsNode);
		}

		EasyXMLNode internalPlaylistsNode = rootNode.addNode(INTERNAL_PLAYLISTS_NODE_NAME);
		// Each internal playlist is written with the ID it is stored under. Import uses that ID to
		// match it to the audio collection with the same ID.
		for (long id:brightSoundDA.getInternalPlaylistIDs()){
			brightSoundDA.getInternalPlaylistAudioItems(id).addXMLNode(internalPlaylistsNode, id);
		}

		EasyXMLNode equalizerNode = rootNode.addNode(EQUALIZER_NODE_NAME);
		for (long id:brightSoundDA.getEqualizerPresetIDs()){
			brightSoundDA.getEqualizerPreset(id).addXMLNode(equalizerNode, id);
		}

		BrightSoundOptions.writeToXMLNode(rootNode.addNode(OPTIONS_NODE_NAME), brightSoundDA);

		NetworkConnectionManager.writeToXMLNode(rootNode.addNode(NETWORK_CONNECTIONS_NODE_NAME), brightSoundDA);

		rootNode.write(out);
	}

	public static void exportData(Context context, BrightSoundDA brightSoundDA, File file) throws Exception {
		EasyXMLNode rootNode = new EasyXMLNode(ROOT_NODE_NAME);

		EasyXMLNode audioCollectionsNode = rootNode.addNode(AUDIO_COLLECTIONS_NODE_NAME);
		for (AudioCollection audioCollection:brightSoundDA.getAllAudioCollections()){
			audioCollection.addToXMLNode(audioCollectionsNode);
		}

		EasyXMLNode internalPlaylistsNode = rootNode.addNode(INTERNAL_PLAYLISTS_NODE_NAME);
		for (long id:brightSoundDA.getInternalPlaylistIDs()){
			brightSoundDA.getInternalPlaylistAudioItems(id).addXMLNode(internalPlaylistsNode, id);
		}

		EasyXMLNode equalizerNode = rootNode.addNode(EQUALIZER_NODE_NAME);
		for (long id:brightSoundDA.getEqualizerPresetIDs()){
			brightSoundDA.getEqualizerPreset(id).addXMLNode(equalizerNode, id);
		}

		BrightSoundOptions.writeToXMLNode(rootNode.addNode(OPTIONS_NODE_NAME), brightSoundDA);

		NetworkConnectionManager.writeToXMLNode(rootNode.addNode(NETWORK_CONNECTIONS_NODE_NAME), brightSoundDA);

		rootNode.write(file);
	}

	
	
	/**
	 * Wraps the file with a null stream, so the file branch is taken and the dry run happens.
	 */
	public static void importData(Context context, BrightSoundDA brightSoundDA, File file) throws Exception {
		FileOrInputStream fileOrInputStream = new FileOrInputStream(file, null);
		importData(context, brightSoundDA, fileOrInputStream);
	}

	public static void importData(Context context, BrightSoundDA brightSoundDA, FileOrInputStream fileOrInputStream) throws Exception {
		//context can be null
		//for files, first do a dry run without data access to validate the content before deleting anything
		if (brightSoundDA != null && fileOrInputStream.getFile() != null){
			importData(context, null, fileOrInputStream);
		}
	
		EasyXMLNode rootNode;
		if (fileOrInputStream.getFile() != null){
			rootNode = EasyXMLNode.read(fileOrInputStream.getFile());
		}else{
			rootNode = EasyXMLNode.read(fileOrInputStream.getInputStream());
		}
		if (!rootNode.getName().equals(ROOT_NODE_NAME)){
			throw new Exception("Root node has wrong name");
		}

		// Runs after the root name check and before any child node is read. Only collections and
		// equalizer settings are cleared here.
		if (brightSoundDA != null){
			brightSoundDA.deleteAllAudioCollections();
			brightSoundDA.deleteAllEqualizerSettings();
		}
		
		EasyXMLNode audioCollectionsNode = rootNode.getFirstChildOrThrowException(AUDIO_COLLECTIONS_NODE_NAME);
		// Sorted by collection ID. A duplicate ID in the XML keeps only the last collection read.
		// Ascending ID order decides the order in which collections without playlists are written.
		SortedMap<Long, AudioCollection> allAudioCollections = new TreeMap<Long, AudioCollection>();
		for (EasyXMLNode audioCollectionNode: audioCollectionsNode.getChildren("audioCollection")){
			AudioCollection audioCollection = AudioCollection.readFromXMLNode(audioCollectionNode);
			allAudioCollections.put(audioCollection.getId(), audioCollection);
		}
		

		EasyXMLNode internalPlaylistsNode = rootNode.getFirstChildOrThrowException(INTERNAL_PLAYLISTS_NODE_NAME);
		for (EasyXMLNode internalPlaylistNode: internalPlaylistsNode.getChildren("internalPlaylist")){
			ReturnableObject<Long> idReturnValue = new ReturnableObject<Long>();
			InternalPlaylistAudioItems internalPlaylistAudioItems = InternalPlaylistAudioItems.readFromXMLNode(internalPlaylistNode, idReturnValue);
			// A playlist ID that matches no remaining collection aborts the import. Example: two
			// playlists with ID 7. The first writes collection 7 and removes it from the map, so
			// the second finds null and throws.
			AudioCollection audioCollection = allAudioCollections.get(idReturnValue.get());
			if (audioCollection==null){
				throw new Exception("Found internal playlist with ID " + idReturnValue.get() + ", but there is no Audio Colleciton with that id");
			}
			if (brightSoundDA != null){
				brightSoundDA.writeAudioCollection(audioCollection, internalPlaylistAudioItems);
			}
			// Removing the collection marks it as written, so the loop below writes only
			// collections that had no playlist node.
			allAudioCollections.remove(idReturnValue.get());
		}
		
		for (AudioCollection audioCollection: allAudioCollections.values()){
			if (brightSoundDA != null){
				// Collections without a playlist node are stored with a null playlist.
				brightSoundDA.writeAudioCollection(audioCollection, null);
			}
		}

		//The "equalizer" node is optional
		EasyXMLNode equalizerNode = rootNode.getFirstChildOrNull(EQUALIZER_NODE_NAME);
		// If the node is absent, no presets are restored, and the presets cleared above stay
		// empty.
		if (equalizerNode != null){
			for (EasyXMLNode equalizerPresetNode: equalizerNode.getChildren("equalizerPreset")){
				EqualizerPreset equalizerPreset = EqualizerPreset.readFromXMLNode(equalizerPresetNode);
				if (brightSoundDA!=null){
					brightSoundDA.setEqualizerPreset(equalizerPreset);
				}
			}
		}

		//The "options" node is optional
		EasyXMLNode optionsNode = rootNode.getFirstChildOrNull(OPTIONS_NODE_NAME);
		if (optionsNode != null){
			// Receives brightSoundDA as is, including null during the dry run.
			BrightSoundOptions.setAllOptionsFromXMLNode(optionsNode, brightSoundDA);
		}
		
		//The "networkConnections" node is optional
		EasyXMLNode networkConnectionsNode = rootNode.getFirstChildOrNull(NETWORK_CONNECTIONS_NODE_NAME);
		if (networkConnectionsNode != null){
			NetworkConnectionManager.setAllFromXMLNode(networkConnectionsNode, brightSoundDA);
		}
	}
	
}
