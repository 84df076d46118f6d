/*
 * Requests and gives up music-stream audio focus through the AudioManager and turns the system's
 * focus-change callbacks into calls on a MusicFocusable. This helper is itself the registered
 * listener, so abandonFocus must be called on the same instance that requested focus.
 */
package de.renlezo.brightsound.service;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager mAM;
    MusicFocusable mFocusable;

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }


	public boolean requestFocus() {
    	
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
          mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
    }


    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable given, focus changes are ignored.
        if (mFocusable == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss both report canDuck false; only the duck case reports
            // true, and other values such as a transient gain cause no call.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
