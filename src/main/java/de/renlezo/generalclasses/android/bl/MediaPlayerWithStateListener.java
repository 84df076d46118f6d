/*
 * A single callback that passes a media player's error, as an Exception, to whoever listens.
 */
package de.renlezo.generalclasses.android.bl;

/**
 * Told by MediaPlayerWithState when the wrapped player reports an error.
 */
public interface MediaPlayerWithStateListener {

    void mediaPlayerErrorOccured(Exception e);
}
