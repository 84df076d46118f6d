/*
 * Wraps a Robolectric ServiceController so a test can run the real BrightSoundService as Android
 * would: one startCommand per intent, with a rising start id, followed by a wait for the service's
 * threads and the main looper. Two receivers registered in the constructor keep the latest info
 * and changed broadcasts; playing and position read these right after asking the service for its
 * status. titles registers small audio files with ShadowMediaPlayer, so the service's player knows
 * their durations. The controller is made on the first intent and torn down by destroy, which each
 * test calls after it runs.
 */
package de.renlezo.brightsound.service;

import static de.renlezo.brightsound.AppTestData.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.model.ApplicationModel;
import de.renlezo.generalclasses.bl.EasyFile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/**
 * Runs the real BrightSoundService as Android would: each intent that the app starts is handed to
 * it. Its media player is given the media info of small audio files made here.
 */
public class PlaybackTestSupport {

    /**
     * Null until the first send; after that, every intent goes to the same service instance.
     */
    private ServiceController<BrightSoundService> controller;
    /**
     * Incremented before each startCommand, so the start ids are 1, 2, 3 and so on.
     */
    private int startId;
    /**
     * The extras of the service's last AUDIO_ITEM_INFO and AUDIO_ITEM_CHANGED broadcasts.
     */
    public Intent lastInfo;
    /**
     * Both stay null until a matching broadcast arrives.
     */
    public Intent lastChanged;

    public PlaybackTestSupport() {
        // as in a new process: the service is started without the activity
        ApplicationModel.setApplicationContext(null);
        // Registered on the application context and kept for the whole test.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastInfo = intent;
            }
        }, new IntentFilter(BrightSoundConstants.PLAYER_ACTION_AUDIO_ITEM_INFO));
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastChanged = intent;
            }
        }, new IntentFilter(BrightSoundConstants.PLAYER_ACTION_AUDIO_ITEM_CHANGED));
    }

    /**
     * Audio files of the given lengths in seconds, known to the media player; returns their paths.
     */
    public static String[] titles(int... seconds) throws Exception {
        // Files go under music, named title0.mp3, title1.mp3 and so on by index; the paths are
        // returned in the same order.
        File dir = new File(app().getFilesDir(), "music");
        dir.mkdirs();
        String[] paths = new String[seconds.length];
        for (int i = 0; i < seconds.length; i++) {
            File file = new File(dir, "title" + i + ".mp3");
            EasyFile.writeFile(file.getAbsolutePath(), new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0});
            // The media info, keyed by the file's Uri, gives the duration in milliseconds, for
            // example 60 gives 60000, and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(seconds[i] * 1000, 0));
            paths[i] = file.getAbsolutePath();
        }
        return paths;
    }

    public BrightSoundService service() {
        return controller.get();
    }

    public void send(String action) {
        send(new Intent(action).setPackage(app().getPackageName()));
    }

    /**
     * Hands the intent to the service, creating it first if needed, and lets it settle.
     */
    public void send(Intent intent) {
        if (controller == null) {
            // The first intent creates the service with that intent; later ones replace the
            // controller's intent on the existing service.
            controller = Robolectric.buildService(BrightSoundService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        // Flags are always 0.
        controller.startCommand(0, ++startId);
        // Waits so the service's broadcasts and state changes are visible to the caller.
        settle();
    }

    /**
     * Hands every service intent that the app started since the last call to the service.
     */
    public void deliverStartedServices() {
        // Drains the queue of started services; intents with no component or naming
        // BrightSoundService are delivered, all others are dropped.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || BrightSoundService.class.getName().equals(intent.getComponent().getClassName())) {
                send(intent);
            }
        }
    }

    /**
     * Lets the buffer thread hand the title to the player and the main looper run the callbacks.
     */
    public static void settle() {
        // Twelve rounds of 25 ms, about 300 ms in all, idling the main looper after each, so work
        // posted by other threads during the sleeps also runs.
        for (int i = 0; i < 12; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so callers need not declare the interruption.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the given playing time pass.
     */
    public static void play(int seconds) {
        // Moves the main looper's clock forward and runs the tasks due in that span; for example,
        // play(31) passes the end of a 30 s title, and settle then lets the other threads follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /**
     * Asks the service for its status and tells whether it reports playing.
     */
    public boolean playing() {
        // Each call sends a status request, which is itself a startCommand with a new start id.
        send(BrightSoundService.ACTION_REQUEST_UPDATE_STATUS);
        return lastInfo.getBooleanExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_IS_PLAYING, false);
    }

    public int position() {
        send(BrightSoundService.ACTION_REQUEST_UPDATE_STATUS);
        // Returns -1 if the broadcast carries no position.
        return lastInfo.getIntExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_POSITION, -1);
    }

    public int currentIndex(long audioCollectionID) throws Exception {
        // Read from the database, not from the broadcasts.
        return da().getAudioCollection(audioCollectionID).getCurrentIndex();
    }

    public void destroy() {
        if (controller != null) {
            controller.destroy();
            settle();
        }
        // Cleared even when no service was ever created.
        BrightSoundSharedData.setActivityRunning(false);
    }
}
