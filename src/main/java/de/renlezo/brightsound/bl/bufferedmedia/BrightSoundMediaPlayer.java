/*
 * Wraps one MediaPlayerWithState and adds a background thread that buffers the uris of a play list
 * into local files. The thread starts the player on the first uri as soon as that uri can be
 * played. Most public methods pass straight through to the wrapped player. bufferAndPrepare hands
 * a new uri list and start position to the single BufferManagerThread, creating and starting it on
 * first use. Each pass of the thread's loop cleans up old buffered files, finds which uris are
 * buffered or need no buffering, starts the player if the first uri is ready and buffers at most
 * one more uri. Uri lists, flags and the running FileBufferer are shared with the caller's thread
 * through the thread object's monitor and volatile fields, and release stops both the player and
 * the thread.
 */
package de.renlezo.brightsound.bl.bufferedmedia;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.bl.BrightSoundTopExceptionHandler;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.EventLog;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.bl.MediaPlayerWithState;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BrightSoundMediaPlayer {
    private final Context context;

    private BrightSoundBufferingListener listener;

    private BrightSoundDA da;
    private BufferedFilesManager bufferedFilesManager = new BufferedFilesManager();
    private NetworkConnectionManager networkConnectionManager = new NetworkConnectionManager();

    /**
     * The same player instance serves every uri list, and startPlayer can call setDataSource and
     * prepare on it from the buffer thread.
     */
    private MediaPlayerWithState mediaPlayer;
    private MediaPlayerWithState.DebugLogger debugLogger;
    private BufferManagerThread bufferManagerThread;
    private EventLog eventLog;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public BrightSoundMediaPlayer(Context context, BrightSoundDA da, EventLog eventLog, MediaPlayerWithState.DebugLogger debugLogger, BrightSoundBufferingListener listener) {
        // The player gets the same listener, so player state events and buffering events reach one
        // object.
        this.mediaPlayer = new MediaPlayerWithState(debugLogger, listener);
        this.debugLogger = debugLogger;
        this.eventLog = eventLog;
        this.context = context;
        this.da = da;
        this.listener = listener;
    }

    public MediaPlayerWithState.State getState() {
        return mediaPlayer.getState();
    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        // Any Throwable from the player, Errors included, is rethrown unchecked, and the listener
        // is stored only when registration succeeded.
        try {
            mediaPlayer.setOnPreparedListener(l);
            this.onPreparedListener = l;
        } catch (Throwable e) {
            throw new RuntimeException("Unexpected error", e);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mediaPlayer.setOnCompletionListener(l);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);

    }

    public void reset() {
        mediaPlayer.reset();
    }

    public void setVolume(Pair<Float, Float> defaultVolume) {
        mediaPlayer.setVolume(defaultVolume);
    }

    public int getAudioSessionId() throws Exception {
        return mediaPlayer.getAudioSessionId();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void seekTo(int m) {
        mediaPlayer.seekTo(m);
    }

    public Integer getCurrentPositionIfAvailable() {
        if (mediaPlayer == null) {
            return null;
        }
        return mediaPlayer.getCurrentPositionIfAvailable();
    }

    public void pause() {
        BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: pause");
        mediaPlayer.pause();
    }

    /**
     * Synchronized with bufferAndPrepare, so a thread is never created and dropped at the same
     * time. quit lets the old thread finish its current pass, and a later bufferAndPrepare creates
     * a new thread.
     */
    public synchronized void release() {
        mediaPlayer.release();
        if(bufferManagerThread != null) {
            bufferManagerThread.quit();
            bufferManagerThread = null;
        }
    }

    public void setVolume(float f1, float f2) {
        mediaPlayer.setVolume(f1, f2);

    }

    public void start() {
        mediaPlayer.start();

    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        mediaPlayer.setAudioAttributes(audioAttributes);
    }

    /**
     * Calls are serialised here. The first call creates the buffer thread, and later calls only
     * replace its uri list and start position. allowBuffering undoes an earlier cancelBuffering,
     * so a new list always resumes buffering.
     */
    public synchronized void bufferAndPrepare(Context context, int startPlayPosInMillis, List<Uri> nextUris) {
        BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: bufferAndPrepare: " + EasyUtil.toString(nextUris, "'", "'", ", "));
        try {
            boolean newThread = bufferManagerThread == null;
            if(newThread) {
                bufferManagerThread = new BufferManagerThread();
            }
            bufferManagerThread.setUrisAndStartPlayerWhenFirstUriIsReady(nextUris, startPlayPosInMillis);
            bufferManagerThread.allowBuffering();
            // started only once it has the list: a first pass over the empty list could mark it
            // all buffered after the list arrived, and nothing would be buffered or played
            if(newThread) {
                bufferManagerThread.start();
            }
        } catch (Throwable e) {
            // Failures are handled here and not rethrown, so the caller is never interrupted by
            // buffering setup.
            BrightSoundUtil.handleError(context, e, da, false);
        }
    }

    public Integer getDurationIfAvailable() {
        return mediaPlayer.getDurationIfAvailable();
    }

    /**
     * Single worker that owns the buffering loop. The caller's thread writes its list, flags and
     * current bufferer through the synchronized methods below.
     */
    private class BufferManagerThread extends Thread {
        /**
         * Volatile so that a quit from another thread is seen at the next loop check.
         */
        private volatile boolean wantToQuit = false;
        /**
         * Snapshot of nextUris for the current pass. It is compared with nextUris by reference to
         * detect a list replaced during the pass.
         */
        private List<Uri> useUris = new ArrayList<>();
        private List<Uri> nextUris = new ArrayList<>();
        private FileBufferer fileBufferer = null;
        /**
         * Recomputed on every pass and also read by setUrisAndStartPlayerWhenFirstUriIsReady on
         * the caller's thread.
         */
        private Set<Uri> notNeededToBufferUris = new HashSet<>();
        /**
         * Maps each original uri to the uri of its local buffered file.
         */
        private Map<Uri, Uri> bufferedUris = new HashMap<>();
        /**
         * While true the loop only idles. setUrisAndStartPlayerWhenFirstUriIsReady resets it to
         * false.
         */
        private volatile boolean allBuffered = false;
        /**
         * Guards against starting the player twice for the same list. A new list resets it.
         */
        private boolean playerStartedWithFirstUri = false;
        private int startPlayPosInMillis;
        /**
         * Cleared by cancelBuffering and set again by allowBuffering. The loop idles while it is
         * false.
         */
        private volatile boolean bufferingAllowedByUser = true;


        @Override
        public void run() {
            BrightSoundTopExceptionHandler.setAsDefaultExceptionHandler();
            try {
                // A Throwable escaping the loop is passed to handleError and ends this thread.
                runMainTask();
            } catch (Throwable e) {
                BrightSoundUtil.handleError(context, e, da, false);
            }
        }

        public void runMainTask() {
            while (!wantToQuit) {
                eventLog.logAsynchronously(BrightSoundService.EVENT_TYPE_BUFFER_MANAGER_THREAD, "allBuffered = " + allBuffered);
                // Idle state polls every 100 ms, so a new list or allowBuffering is noticed within
                // about that time.
                if(allBuffered || !bufferingAllowedByUser) {
                    sleepAndIgnoreErrors(100);
                    continue;
                }
                try {
                    // Reference copy, not a copy of the contents. The identity checks below rely
                    // on it.
                    useUris = nextUris;
                    int useUrisAllCount = useUris.size();
                    logPlayerDebug("useUris: " + EasyUtil.toString(useUris, "\n - '", "'", ""));
                    // Read before cleanup so cleanUpOldFiles knows which files exist, and read
                    // again afterwards so that lookups and counts leave out deleted files.
                    bufferedUris = bufferedFilesManager.determineBufferedUris();
                    logPlayerDebug("bufferedUris before clean: " + EasyUtil.toString(bufferedUris, "\n - '", "' -> '", "'"));
                    bufferedFilesManager.cleanUpOldFiles(bufferedUris, useUris);
                    bufferedUris = bufferedFilesManager.determineBufferedUris();
                    // Passed on with useUrisAllCount to the file bufferer factory.
                    int uriBufferedAllCount = bufferedUris.size();
                    logPlayerDebug("bufferedUris after clean: " + EasyUtil.toString(bufferedUris, "\n - '", "' -> '", "'"));
                    notNeededToBufferUris = bufferedFilesManager.determineNotNeededToBufferUris(useUris);
                    logPlayerDebug("notNeededToBufferUris: " + EasyUtil.toString(notNeededToBufferUris, "\n - '", "'", ""));
                    logPlayerDebug("playerStartedWithFirstUri = " + playerStartedWithFirstUri);


                    if (!useUris.isEmpty()) {
                        Uri firstUri = useUris.get(0);
                        if (BuildConfig.DEBUG) {
                            EasyAndroidLogger.debug("(loop) firstUri = '" + firstUri + "'");
                        }
                        // The player is started only once per uri list. Setting a new list resets
                        // this flag; a list replaced during this pass is started on the next one.
                        synchronized (this) {
                            // A uri that needs no buffering is preferred and played from its
                            // source. A buffered uri is played from its local file. If neither is
                            // true yet, a later pass starts the player once the first uri has been
                            // buffered.
                            if (!playerStartedWithFirstUri && useUris == nextUris) {
                                if (notNeededToBufferUris.contains(firstUri)) {
                                    logPlayerDebug("(loop) first uri needs no buffering. start");
                                    BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: (loop) first uri needs no buffering. start");
                                    startPlayer(firstUri, firstUri, startPlayPosInMillis);
                                    playerStartedWithFirstUri = true;
                                } else if (bufferedUris.containsKey(firstUri)) {
                                    logPlayerDebug("(loop) first uri is already buffered. start");
                                    BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: (loop) first uri is already buffered. start");
                                    startPlayer(firstUri, bufferedUris.get(firstUri), startPlayPosInMillis);
                                    playerStartedWithFirstUri = true;
                                }
                            }
                        }

                        //determine which uri to buffer generally:
                        Uri uriToBuffer = bufferedFilesManager.getNextUriToBuffer(useUris, notNeededToBufferUris, bufferedUris.keySet());
                        logPlayerDebug("nextUri to buffer: '" + uriToBuffer + "'");
                        if(uriToBuffer != null) {
                            // A random name gives each buffering attempt its own file. The index
                            // written after success ties it to the source uri.
                            String indexBasedFile = UUID.randomUUID().toString();
                            Uri bufferedFile = bufferedFilesManager.createBufferedFileUri(indexBasedFile);
                            // True when the uri being buffered is the head of the list, which is
                            // the song to play.
                            boolean processingCurrentFile = uriToBuffer.equals(firstUri);
                            logPlayerDebug("bufferedFile = '" + bufferedFile + "', processingCurrentFile = " + processingCurrentFile);
                            // A null bufferer is treated below as missing username and password.
                            fileBufferer = bufferedFilesManager.getFileBuffererForUri(da, uriToBuffer, bufferedFile, networkConnectionManager, processingCurrentFile, useUrisAllCount, uriBufferedAllCount, listener);
                            boolean cancelled = false;
                            try {
                                logPlayerDebug("stared buffering");
                                if(fileBufferer == null) {
                                    // Thrown into the catch below, so it is reported through
                                    // handleCouldNotBufferError like any other buffering failure.
                                    throw new Exception("Missing username and password");
                                } else {
                                    BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: (loop) bufferring...");
                                    // Blocks until the file is done or cancelled, and returns true
                                    // if cancelled. quit, cancelBuffering and a new uri list can
                                    // cancel it from another thread.
                                    cancelled = fileBufferer.buffer();
                                    logPlayerDebug("finished buffering");
                                    BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: (loop) bufferring finished");
                                }
                            } catch (Exception e) {
                                BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: (loop) buffering failed: " + EasyAndroidUtil.toStringAndroidBugfix(e));
                                logPlayerDebug("buffering failed: " + EasyAndroidUtil.toStringAndroidBugfix(e));
                                // Passes true while the player is still waiting for the first uri
                                // of this list.
                                listener.handleCouldNotBufferError(!playerStartedWithFirstUri, uriToBuffer, e);
                                cancelled = true;
                                // as after an unexpected error: no retry of the same uri in a tight loop
                                sleepAndIgnoreErrors(5000);
                            }

                            logPlayerDebug("buffering canceled: " + cancelled);

                            synchronized (this) {
                                // Cleared under the lock so the caller's thread never cancels a
                                // bufferer that has already finished.
                                fileBufferer = null;
                            }
                            if (!cancelled) {
                                // The index is written only for a completed buffer, so only
                                // finished files are recorded.
                                bufferedFilesManager.writeIndex(indexBasedFile, uriToBuffer, bufferedFile);
                                logPlayerDebug("index file written");
                            } else {
                                if(BuildConfig.DEBUG) {
                                    EasyAndroidLogger.debug("bufferring was canceled");
                                }
                            }
                        } else {
                            // allBuffered stays true, and the loop stays idle, until a new uri
                            // list is set. As a result, allBuffered() is reported once each time
                            // this state is reached. A list set during this pass keeps it false.
                            markAllBufferedUnlessReplaced();
                        }
                    } else {
                        // An empty list counts as fully buffered.
                        markAllBufferedUnlessReplaced();
                    }

                    logPlayerDebug("allBuffered = " + allBuffered);
                    if(allBuffered) {
                        // Called on the pass that sets allBuffered. Later passes idle, so one idle
                        // period gives one call.
                        listener.allBuffered();
                    }
                } catch(Exception e) {
                    // The stackTrace argument gets the text of the current bufferer, which is
                    // "null" when there is none.
                    listener.handleUnexpectedErrorOccured(e, useUris, bufferedUris, "" + fileBufferer);
                    // Waits five seconds so a failing pass does not repeat in a tight loop.
                    sleepAndIgnoreErrors(5000);
                }
            }
            // On exit, cancels any bufferer left over from the last pass.
            if(fileBufferer != null) {
                fileBufferer.cancel();
                fileBufferer = null;
            }
        }

        /**
         * Synchronized so the reference check and the flag write cannot interleave with a new list
         * resetting allBuffered to false.
         */
        private synchronized void markAllBufferedUnlessReplaced() {
            if (useUris == nextUris) {
                allBuffered = true;
            }
        }

        /**
         * An interrupt is swallowed too, so only quit ends the loop.
         */
        private void sleepAndIgnoreErrors(long millis) {
            try {
                sleep(millis);
            } catch (Exception e) {
                //ignore
            }
        }

        public synchronized void quit() {
            wantToQuit = true;
            if(fileBufferer != null) {
                fileBufferer.cancel();
                fileBufferer = null;
            }
        }

        /**
         * The bufferer reference is kept here. The loop clears it once buffer() returns, then
         * idles until allowBuffering.
         */
        public synchronized void cancelBuffering() {
            bufferingAllowedByUser = false;
            if(fileBufferer != null) {
                if(BuildConfig.DEBUG) {
                    EasyAndroidLogger.debug("fileBufferer: cancelling");
                }
                fileBufferer.cancel();
            }
        }

        /**
         * A plain volatile write, with no lock needed, because it only wakes the idle loop.
         */
        public void allowBuffering() {
            this.bufferingAllowedByUser = true;
        }

        /**
         * Runs on the caller's thread. While a bufferer is active, the loop is blocked inside
         * buffer(), so here the new first uri is started directly if it is playable, because the
         * loop cannot start it. With no active bufferer, the next pass of the loop starts the
         * player.
         */
        private synchronized void setUrisAndStartPlayerWhenFirstUriIsReady(List<Uri> nextUris, int startPlayPosInMillis) {
            if(BuildConfig.DEBUG) {
                EasyAndroidLogger.debug("uris: " + EasyUtil.toString(nextUris, "\n - '", "'", ""));
            }
            this.nextUris = nextUris;
            playerStartedWithFirstUri = false;
            this.startPlayPosInMillis = startPlayPosInMillis;
            BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: setUrisAndStartPlayerWhenFirstUriIsReady. nextUris = " + this.nextUris);

            if(fileBufferer != null) {
                if(!this.nextUris.isEmpty()) {
                    Uri firstUri = this.nextUris.get(0);
                    if(BuildConfig.DEBUG) {
                        EasyAndroidLogger.debug("first uri = '" + firstUri + "'");
                    }
                    if (notNeededToBufferUris.contains(firstUri)) {
                        if(BuildConfig.DEBUG) {
                            EasyAndroidLogger.debug("uri needs no bufferring: start");
                        }
                        BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: setUrisAndStartPlayerWhenFirstUriIsReady. uri needs no bufferring: start");
                        startPlayer(firstUri, firstUri, startPlayPosInMillis);
                        playerStartedWithFirstUri = true;
                    } else if (bufferedUris.containsKey(firstUri)) {
                        if(BuildConfig.DEBUG) {
                            EasyAndroidLogger.debug("uri is already buffered: start");
                        }
                        BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: setUrisAndStartPlayerWhenFirstUriIsReady. uri is already buffered: start");
                        startPlayer(firstUri, bufferedUris.get(firstUri), startPlayPosInMillis);
                        playerStartedWithFirstUri = true;
                    }
                    // Example: while B of [A, B] is buffering, the new list [A, C] with A buffered
                    // starts A and cancels B because C replaced it. The list [A, B] would keep B
                    // buffering. If the player could not be started, the buffer is always
                    // cancelled so the loop can buffer the new first uri.
                    if(!playerStartedWithFirstUri || !nextUris.contains(fileBufferer.getCurrentlyProcessedUri())) {
                        fileBufferer.cancel();
                        fileBufferer = null;
                    }
                } else {
                    // An empty list has nothing to keep, so any running buffer is stopped.
                    fileBufferer.cancel();
                    fileBufferer = null;
                }
            }

            // Wakes the idle loop so the new list is processed on its next pass.
            allBuffered = false;

        }
    }

    /**
     * Called from the loop, or from setUrisAndStartPlayerWhenFirstUriIsReady while holding the
     * thread's lock. currentSongBuffered is reported first, even when the file then turns out to
     * be missing.
     */
    private void startPlayer(Uri originalSourceUri, Uri uriToPlay, int startPlayPosInMillis) {
        try {
            listener.currentSongBuffered();
            logPlayerDebug("startPlayer. originalSourceUri = '" + originalSourceUri + "', uriToPlay = '" + uriToPlay + "', startPlayPosInMillis = " + startPlayPosInMillis  );
            BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: setDataSource " + uriToPlay + ", originalSourceUri = " + originalSourceUri);

            // Only file uris are checked. A missing local file is reported to the listener and the
            // player is not touched.
            if(BrightSoundUtil.isFileUri(uriToPlay) && !BrightSoundUtil.doesFileExist(uriToPlay)) {
                File file = BrightSoundUtil.toFile(uriToPlay);
                listener.handleMissingFile(originalSourceUri, uriToPlay, file);
            } else {
                mediaPlayer.setDataSource(context, uriToPlay);
                mediaPlayer.seekTo(startPlayPosInMillis);
                BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: Calling prepare");
                mediaPlayer.prepare();
                BrightSoundUtil.logNextSongDebug("BrightSoundMediaPlayer: listener called");
            }
        } catch(Exception e) {
            // Callers still mark the player as started after a failure, so the same list is not
            // retried.
            listener.handleCouldNotStartPlayerError(originalSourceUri, uriToPlay, e);
        }
    }

    private void logPlayerDebug(String message) {
        // The debug logger may be null, and then nothing is logged.
        if(debugLogger != null) {
            debugLogger.logPlayerDebug("BSMediaPlayer:" + message);
        }
    }

    public void cancelBuffering() {
        // Before the first bufferAndPrepare there is no thread, and nothing happens. The next
        // bufferAndPrepare allows buffering again anyway.
        if(bufferManagerThread == null) {
            if(BuildConfig.DEBUG) {
                EasyAndroidLogger.debug("bufferManagerThread is null. No action performed");
            }
        } else {
            bufferManagerThread.cancelBuffering();
        }
    }
}
