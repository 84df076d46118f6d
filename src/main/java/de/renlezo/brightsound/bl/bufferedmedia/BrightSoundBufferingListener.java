/*
 * Callback interface for the buffering media player, which reports through it the buffering
 * progress, when buffering is finished and each kind of failure. It also gets the player state
 * events from MediaPlayerWithStateListener, which it extends.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.net.Uri;

import de.renlezo.generalclasses.android.bl.MediaPlayerWithStateListener;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface BrightSoundBufferingListener extends MediaPlayerWithStateListener {
    public void handleMissingFile(Uri originalSourceUri, Uri uriToPlay, File file);
    /**
     * startPlaying is true while the player has not yet been started with the first uri of the
     * current list.
     */
    public void handleCouldNotBufferError(boolean startPlaying, Uri uriToBuffer, Exception e);
    public void handleCouldNotStartPlayerError(Uri originalSourceUri, Uri uriToPlay, Exception e);
    public void handleUnexpectedErrorOccured(Exception e, List<Uri> useUris, Map<Uri, Uri> bufferedUris, String stackTrace);
    public void currentSongBuffered();
    public void bufferProgress(boolean end, long soFar, long total, int bufferedSongsCount, int allSongsCount);
    public void allBuffered();
    public void missingUsernameAndPassword(String stackTrace);

}
