/*
 * Wraps one Android MediaPlayer and tracks its playback state in a State field, because the player
 * itself does not expose it. The constructor installs the player's own completion, prepared and
 * error callbacks, which update state before passing the event to listeners set through this
 * class. Settings the player cannot take in the current state are stored and applied by
 * changeState on a later transition: volume and audio attributes requested while IDLE, and seeks
 * requested outside PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED. Callers follow the player's
 * order: setDataSource, then prepare or prepareAsync, then start, pause or stop.
 */
package de.renlezo.generalclasses.android.bl;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;

import java.io.IOException;

public class MediaPlayerWithState {
    private State state = State.IDLE;
    private MediaPlayer mediaPlayer;
    /**
     * Told about exceptions raised while applying stored volume or audio attributes.
     */
    private MediaPlayerWithStateListener mediaPlayerWithStateListener;
    private MediaPlayer.OnPreparedListener onPreparedListener = null;
    private MediaPlayer.OnCompletionListener onCompletionListener = null;
    private MediaPlayer.OnErrorListener onErrorListener = null;

    /**
     * Stored settings waiting for a state where the player accepts them; null means nothing is
     * waiting.
     */
    private Pair<Float, Float> nextVolume = null;
    private AudioAttributes nextAudioAttributes = null;
    private Integer nextSeekPosInMillis = null;

    private DebugLogger debugLogger;

    public MediaPlayerWithState(DebugLogger debugLogger, MediaPlayerWithStateListener mediaPlayerWithStateListener) {
        this.debugLogger = debugLogger;
        this.mediaPlayerWithStateListener = mediaPlayerWithStateListener;

        // The wrapper's callbacks are registered once here. Setting listeners directly on the
        // object from getMediaPlayer would replace them and stop state tracking.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handleOnCompletion();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                handleOnPrepared();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return handleOnError(what, extra);
            }
        });
        logPlayerDebug("mediaPlayer created.");
    }

    private void handleOnCompletion() {
        // State is updated before forwarding, so the listener already sees PLAYBACK_COMPLETED.
        // After an unhandled error MediaPlayer calls this too, and the state stays ERROR.
        if (state != State.ERROR) {
            changeState(State.PLAYBACK_COMPLETED);
        }
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mediaPlayer);
        }

        logPlayerDebug("handleOnCompletion");
    }

    /**
     * State becomes PREPARED before the listener runs, so a waiting seek is applied first and a
     * start() from the listener sees the right state.
     */
    private void handleOnPrepared() {
        changeState(State.PREPARED);
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mediaPlayer);
        }

        logPlayerDebug("handleOnPrepared");
    }

    private boolean handleOnError(int what, int extra) {
        changeState(State.ERROR);

        logPlayerDebug("handleOnError. what: " + what + ", extra: " + extra);

        // Returning false lets MediaPlayer go on to call OnCompletion, which keeps the state ERROR.
        if (onErrorListener == null) {
            return false;
        } else {
            return onErrorListener.onError(mediaPlayer, what, extra);
        }
    }

    /**
     * State changes only after the player accepts the source, so if the call throws the state
     * stays unchanged.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
        logPlayerDebug("setDataSource. uri: '" + uri + "'");
        changeState(State.INITIALIZED);
    }

    public void prepareAsync() throws Exception {
        logPlayerDebug("prepareAsync. state = " + state);
        // Only INITIALIZED and STOPPED are accepted; any other state throws before the player is
        // touched.
        if (state != State.INITIALIZED && state != State.STOPPED) {
            throw new Exception("May only execute prepareAsync() if state is INITIALIZED or STOPPED, but current state is " + state);
        }
        // PREPARING is set before the async call; handleOnPrepared later moves the state to
        // PREPARED.
        changeState(State.PREPARING);
        mediaPlayer.prepareAsync();

    }

    /**
     * Synchronous and unguarded: the player itself rejects a wrong state with
     * IllegalStateException.
     */
    public void prepare() throws IllegalStateException, IOException {
        logPlayerDebug("prepare");
        mediaPlayer.prepare();
        changeState(State.PREPARED);
    }

    public void release() {
        logPlayerDebug("release");
        mediaPlayer.release();
        changeState(State.END);
    }

    public void start() {
        logPlayerDebug("start");
        // Stored volume is applied before playback begins, so the first samples use it.
        if (nextVolume != null) {
            mediaPlayer.setVolume(nextVolume.first, nextVolume.second);
            nextVolume = null;
        }
        mediaPlayer.start();
        changeState(State.STARTED);
    }

    public void stop() {
        logPlayerDebug("stop");
        mediaPlayer.stop();
        changeState(State.STOPPED);
    }

    public void pause() {
        logPlayerDebug("pause");
        mediaPlayer.pause();
        changeState(State.PAUSED);
    }

    public State getState() {
        return state;
    }

    public void setWakeMode(Context context, int mode) {
        logPlayerDebug("setWakeMode: " + mode);
        mediaPlayer.setWakeMode(context, mode);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        logPlayerDebug("setOnPreparedListener");
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        logPlayerDebug("setOnCompletionListener");
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        logPlayerDebug("setOnErrorListener");
        this.onErrorListener = onErrorListener;
    }

    public void reset() {
        logPlayerDebug("reset");
        mediaPlayer.reset();
        // Set directly instead of through changeState, so stored volume, attributes and seek stay
        // waiting for the next transition.
        state = State.IDLE;
    }


    /**
     * Returns null in IDLE, INITIALIZED and ERROR; in every other state it asks the player.
     */
    public Integer getDurationIfAvailable() {

        if (state == State.IDLE) {
            return null;
        }
        if (state == State.INITIALIZED) {
            return null;
        }
        if (state == State.ERROR) {
            return null;
        }
        return mediaPlayer.getDuration();
    }


    /**
     * Returns null only in ERROR.
     */
    public Integer getCurrentPositionIfAvailable() {
        if (state == State.ERROR) {
            return null;
        }
        return mediaPlayer.getCurrentPosition();
    }


    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void setVolume(Pair<Float, Float> playerVolume) {
        logPlayerDebug("setting volume. left = " + String.valueOf(playerVolume.first) + ", right = " + String.valueOf(playerVolume.second));
        setVolume(playerVolume.first,  playerVolume.second);
    }

    /**
     * In IDLE the volume is kept until changeState or start applies it. A later call before then
     * replaces the earlier value.
     */
    public void setVolume(float left, float right) {
        if (state == State.IDLE) {
            nextVolume = new Pair<>(left,  right);
        } else {
            mediaPlayer.setVolume(left, right);
        }
    }

    public void setAudioAttributes(AudioAttributes attributes) {
        logPlayerDebug("setAudioAttributes: " + attributes);
        if (state == State.IDLE) {
            nextAudioAttributes = attributes;
        } else {
            mediaPlayer.setAudioAttributes(attributes);
        }

    }

    /**
     * Errors from applying stored volume or attributes go to the listener instead of being thrown,
     * and the new state is still recorded. The stored seek is outside that try, so an exception
     * from seekTo propagates and leaves state unchanged.
     */
    private void changeState(State newState) {
        //apply pending volume and audio attributes once the player has left the idle state
        try {
            if (newState != State.IDLE) {
                if (nextVolume != null) {
                    mediaPlayer.setVolume(nextVolume.first, nextVolume.second);
                    nextVolume = null;
                }
                if (nextAudioAttributes != null) {
                    mediaPlayer.setAudioAttributes(nextAudioAttributes);
                    nextAudioAttributes = null;
                }
            }
        } catch (Exception ex) {
            if (mediaPlayerWithStateListener != null) {
                mediaPlayerWithStateListener.mediaPlayerErrorOccured(ex);
            }
        }

        if (newState == State.PREPARED || newState == State.STARTED || newState == State.PAUSED || newState == State.PLAYBACK_COMPLETED) {
            if (nextSeekPosInMillis != null) {
                mediaPlayer.seekTo(nextSeekPosInMillis);
                nextSeekPosInMillis = null;
            }
        }


        state = newState;
    }

    /**
     * Outside the four seekable states, the position is stored. Only the last stored position is
     * kept.
     */
    public void seekTo(int nextPositionMillis) {
        logPlayerDebug("seekTo: " + nextPositionMillis + ", state: " + state);
        if (state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED) {
            mediaPlayer.seekTo(nextPositionMillis);
        } else {
            nextSeekPosInMillis = nextPositionMillis;
        }

    }

    public void setLooping(boolean loop) {
        logPlayerDebug("setLooping: " + loop);
        // Looping is skipped in ERROR and applied directly in every other state.
        if (state != State.ERROR) {
            mediaPlayer.setLooping(loop);
        }
    }

    public int getAudioSessionId() throws Exception {
        // Called through reflection by method name, so lookup or invocation failures arrive as
        // exceptions.
        return (Integer) mediaPlayer.getClass().getMethod("getAudioSessionId").invoke(mediaPlayer);
    }

    /**
     * The logger is optional; a null logger turns logging off.
     */
    private void logPlayerDebug(String msg) {
        if (debugLogger != null) {
            debugLogger.logPlayerDebug(msg);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public enum State {
        IDLE,
        END,
        ERROR,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PAUSED,
        PLAYBACK_COMPLETED
    }

    public interface DebugLogger {
        void logPlayerDebug(String msg);
    }
}
