/*
 * Receives focus changes from AudioFocusHelper; canDuck true allows quieter playback instead of
 * pausing.
 */
package de.renlezo.brightsound.service;

public interface MusicFocusable {
    public void onGainedAudioFocus();

    public void onLostAudioFocus(boolean canDuck);
}
