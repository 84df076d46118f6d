/*
 * Callbacks letting the UI start playback at a file name, and add a new audio collection together
 * with its internal playlist items.
 */
package de.renlezo.brightsound.ui;

import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItems;

public interface UINewAudioCollectionListener {
	void startPlayer(String startItemFileName);
	void addAudioCollection(AudioCollection newAudioCollection, InternalPlaylistAudioItems internalPlaylistAudioItems);
}
