/*
 * Runs the real BrightSoundService without the activity, through PlaybackTestSupport. Each test
 * sends intents, moves Robolectric's main looper forward by whole seconds and reads back the
 * service's status broadcasts, the stored collection via da(), or the shadows of the system
 * services. Titles are small files whose lengths are registered with ShadowMediaPlayer, so a title
 * ends after one second more than its length, as in play(31) for a 30 s title. The service also
 * works on its own threads, so some checks sleep or poll in real time.
 */
package de.renlezo.brightsound.service;

import static de.renlezo.brightsound.AppTestData.*;
import static de.renlezo.brightsound.service.PlaybackTestSupport.play;
import static de.renlezo.brightsound.service.PlaybackTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.NameNormalizer;
import de.renlezo.brightsound.bl.PlayHistory;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.android.bl.MediaPlayerWithState;
import de.renlezo.generalclasses.bl.EasyFile;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The real service playing a collection of small audio files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A new support object for each test; its constructor registers the receivers that playing and
     * position read.
     */
    private final PlaybackTestSupport player = new PlaybackTestSupport();

    @After
    public void tearDown() {
        player.destroy();
    }

    @Test
    public void theTransportActionsMoveThroughTheCollection() throws Exception {
        // Three titles of 60 s each; playback starts at index 0.
        long rock = playlist("Rock", 2000, 0, titles(60, 60, 60));
        player.send(BrightSoundService.ACTION_PLAY);
        assertTrue(player.playing());
        assertEquals(0, player.currentIndex(rock));

        // After 12 s the position is 12000 ms; each seek then moves it by exactly 10000 ms, and
        // ACTION_SEEK jumps to the milliseconds in its extra.
        play(12);
        assertEquals(12000, player.position());
        player.send(BrightSoundService.ACTION_SEEK_PLUS_10_SECONDS);
        assertEquals(22000, player.position());
        player.send(BrightSoundService.ACTION_SEEK_MINUS_10_SECONDS);
        assertEquals(12000, player.position());
        player.send(new Intent(BrightSoundService.ACTION_SEEK).setPackage(app().getPackageName()).putExtra(BrightSoundService.EXTRA_NAME_SEEK_POS_IN_MILLIS, 30000));
        assertEquals(30000, player.position());

        // previous, more than 5 s into the title: back to its start
        player.send(BrightSoundService.ACTION_PREV);
        assertEquals(0, player.position());
        assertEquals(0, player.currentIndex(rock));

        // Next broadcasts AUDIO_ITEM_CHANGED with the new index, which the support keeps in
        // lastChanged.
        player.send(BrightSoundService.ACTION_NEXT);
        assertEquals(1, player.currentIndex(rock));
        assertEquals(1, player.lastChanged.getIntExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_AUDIO_COLLECTION_CURRENT_INDEX, -1));
        assertTrue(player.playing());
        // At position 0 of title 1, previous moves back to title 0 instead of restarting the
        // title.
        player.send(BrightSoundService.ACTION_PREV);
        assertEquals(0, player.currentIndex(rock));
        // The index extra selects title 2 directly.
        player.send(new Intent(BrightSoundService.ACTION_SET_ITEM_INDEX).setPackage(app().getPackageName()).putExtra(BrightSoundService.EXTRA_NAME_ITEM_INDEX, 2));
        assertEquals(2, player.currentIndex(rock));

        play(7);
        // Pausing stores the position of 7 s, that is 7000 ms, in the collection.
        player.send(BrightSoundService.ACTION_PAUSE);
        assertFalse(player.playing());
        assertEquals(7000, da().getAudioCollection(rock).getCurrentPosInMillis());
        // The status request also updates the shared playing flag.
        player.send(BrightSoundService.ACTION_REQUEST_UPDATE_STATUS);
        assertFalse(BrightSoundSharedData.isPlayerPlaying());
        player.send(BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE);
        assertTrue(player.playing());
        player.send(BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE);
        assertFalse(player.playing());
    }

    @Test
    public void eachRepeatAndStopModeActsAtTheEndOfATitle() throws Exception {
        // Two titles of 30 s, starting at index 1, the last title.
        long rock = playlist("Rock", 2000, 1, titles(30, 30));
        BrightSoundOptions.setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.REPEAT_CURRENT, da());
        player.send(BrightSoundService.ACTION_PLAY);
        // REPEAT_CURRENT: after the end of title 1 it stays on index 1 and keeps playing.
        play(31);
        assertEquals(1, player.currentIndex(rock));
        assertTrue(player.playing());

        BrightSoundOptions.setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.REPEAT_ALL, da());
        // REPEAT_ALL: the end of the last title wraps around to index 0.
        play(31);
        assertEquals(0, player.currentIndex(rock));
        assertTrue(player.playing());

        BrightSoundOptions.setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE, da());
        // PLAY_CURRENT_ONCE stops after the current title, and the stored mode afterwards reads
        // PLAY_ALL_ONCE.
        play(31);
        assertEquals(0, player.currentIndex(rock));
        assertFalse(player.playing());
        assertEquals(BrightSoundOptions.RepeatAndStopMode.PLAY_ALL_ONCE, BrightSoundOptions.getRepeatAndStopMode(da()));

        player.send(BrightSoundService.ACTION_PLAY);
        // PLAY_ALL_ONCE moves from title 0 to title 1, then stops at the end of the last title.
        play(31);
        assertEquals(1, player.currentIndex(rock));
        assertTrue(player.playing());
        play(31);
        assertEquals(1, player.currentIndex(rock));
        assertFalse(player.playing());
        // the end pauses for good: audio focus that comes back does not start it again
        shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.playing());
    }

    @Test
    public void aPlaybackErrorThatNoListenerHandlesLeavesThePlayerInError() {
        // A one-element array lets the lambda hand out the shadow of the player created next.
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = shadow);
        // A player built with null arguments has no error listener of its own; after the shadow
        // reports an error, the state must be ERROR.
        MediaPlayerWithState player = new MediaPlayerWithState(null, null);
        created[0].invokeErrorListener(1, 0);
        assertEquals(MediaPlayerWithState.State.ERROR, player.getState());
    }

    /**
     * Inflates the RemoteViews into real views under a FrameLayout, so their buttons can be
     * clicked and fire their pending intents.
     */
    private static View apply(android.widget.RemoteViews views) {
        return views.apply(app(), new FrameLayout(app()));
    }

    @Test
    public void theNotificationShowsTheTitleAndItsButtonsSendTheirActions() throws Exception {
        playlist("Rock", 2000, 0, titles(60, 60));
        player.send(BrightSoundService.ACTION_PLAY);
        // The foreground notification's content view shows the current title, title0.mp3.
        Notification notification = shadowOf(player.service()).getLastForegroundNotification();
        assertNotNull(notification);
        View view = apply(notification.contentView);
        assertTrue(((TextView) view.findViewById(R.id.playback_notification_main_text)).getText().toString().contains("title0.mp3"));
        int[] buttons = {R.id.playback_notification_previous, R.id.playback_notification_next, R.id.playback_notification_seek_minus_10s,
                R.id.playback_notification_seek_plus_10s, R.id.playback_notification_play_or_pause, R.id.playback_notification_close};
        String[] actions = {BrightSoundService.ACTION_PREV, BrightSoundService.ACTION_NEXT, BrightSoundService.ACTION_SEEK_MINUS_10_SECONDS,
                BrightSoundService.ACTION_SEEK_PLUS_10_SECONDS, BrightSoundService.ACTION_PAUSE, BrightSoundService.ACTION_QUIT};
        startedServiceActions();
        // Each button must start the action at the same array position; while playing, the
        // play-or-pause button sends pause.
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], lastStartedService().getAction());
        }
        // The last saved intent of the content intent opens the main activity.
        Intent body = shadowOf(notification.contentIntent).getSavedIntents()[shadowOf(notification.contentIntent).getSavedIntents().length - 1];
        assertEquals(BrightSoundMainActivity.class.getName(), body.getComponent().getClassName());

        player.send(BrightSoundService.ACTION_QUIT);
        // the service's main loop sees the quit after its wait of up to 10 s
        for (int i = 0; i < 150 && !shadowOf(player.service()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        PlaybackTestSupport.settle();
        // After the quit, the service has stopped itself, the audio session id is 0 and no
        // notification is active.
        assertTrue(shadowOf(player.service()).isStoppedBySelf());
        assertFalse(BrightSoundSharedData_isPlaying());
        assertNull(((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length == 0 ? null : "still shown");
    }

    /**
     * Treats playback as running while the current media player's audio session id is nonzero.
     */
    private boolean BrightSoundSharedData_isPlaying() {
        return de.renlezo.brightsound.service.BrightSoundService.getCurrentMediaPlayerAudioSessionID() != 0;
    }

    @Test
    public void mediaButtonsFocusAndGesturesControlPlayback() throws Exception {
        long rock = playlist("Rock", 2000, 0, titles(60, 60, 60));
        player.send(BrightSoundService.ACTION_PLAY);
        // The key at each index must start the action at the same index of the second array; both
        // MEDIA_PAUSE and MEDIA_STOP lead to pause.
        int[] keys = {KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP};
        String[] actions = {BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE, BrightSoundService.ACTION_PLAY, BrightSoundService.ACTION_NEXT,
                BrightSoundService.ACTION_PREV, BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE, BrightSoundService.ACTION_PAUSE, BrightSoundService.ACTION_PAUSE};
        startedServiceActions();
        for (int i = 0; i < keys.length; i++) {
            new BrightSoundMusicIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            assertEquals(actions[i], lastStartedService().getAction());
        }
        new BrightSoundMusicIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // The queued intents are then handed to the service, which ends on index 1 and plays.
        player.deliverStartedServices();
        assertEquals(1, player.currentIndex(rock));
        assertTrue(player.playing());

        // audio focus: a loss pauses, a regain resumes
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A loss pauses and a later gain resumes here, unlike the final pause at the end of a
        // collection.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.playing());

        // a flip of the device: next title; a shake: pause
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        // Five readings face up, five face down, then face up again make a flip, which moves to
        // index 2.
        for (float z : new float[]{9, 9, 9, 9, 9, -9, -9, -9, -9, -9, 9}) {
            sensors.sendSensorEventToListeners(event(0, 0, z));
        }
        PlaybackTestSupport.settle();
        assertEquals(2, player.currentIndex(rock));
        // gestures come at least a second apart
        Thread.sleep(1100);
        // Accelerations alternating between +20 and -20 along x make a shake, which pauses.
        for (float x : new float[]{20, -20, 20, -20, 20}) {
            sensors.sendSensorEventToListeners(event(x, 0, 0));
        }
        PlaybackTestSupport.settle();
        assertFalse(player.playing());

        player.send(BrightSoundService.ACTION_PLAY);
        // With gestures switched off, the same shake leaves playback running.
        BrightSoundOptions.setShakeAndFlipGestureEnabled(da(), false);
        Thread.sleep(1100);
        for (float x : new float[]{20, -20, 20, -20, 20}) {
            sensors.sendSensorEventToListeners(event(x, 0, 0));
        }
        PlaybackTestSupport.settle();
        assertTrue(player.playing());
    }

    private static SensorEvent event(float x, float y, float z) {
        // Builds an accelerometer event that carries the given x, y and z values.
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build();
    }

    @Test
    public void aPlayedTitleGoesToTheHistoryOfItsDayAndTheHistoryFolderCanChange() throws Exception {
        // The history folder is placed under the app's files folder and stored as an option before
        // playback.
        File history = new File(app().getFilesDir(), "history");
        history.mkdirs();
        BrightSoundOptions.setHistoryDir(da(), history);
        playlist("Rock", 2000, 0, titles(30, 30, 30));
        player.send(BrightSoundService.ACTION_PLAY);
        // Ending title 0 writes a row to today's file, named from the prefix, the date pattern and
        // the suffix; the title is also recorded under the normalized artist and title names.
        play(31);
        File day = new File(history, PlayHistory.FILENAME_PREFIX + new SimpleDateFormat(PlayHistory.DATE_FORMAT_PATTERN).format(new Date()) + PlayHistory.FILENAME_SUFFIX);
        String rows = new String(EasyFile.readFile(day));
        assertTrue(rows, rows.contains("title0.mp3"));
        assertTrue(CommonAudioData.getLastTitlePlayTimes(app(), NameNormalizer.normalizeName("Artist")).containsKey(NameNormalizer.normalizeName("title0.mp3")));

        File other = new File(app().getFilesDir(), "other");
        other.mkdirs();
        // After ACTION_HISTORY_DIR_CHANGED, the row for title 1 goes to the file of the same name
        // in the new folder and not to the old file.
        BrightSoundOptions.setHistoryDir(da(), other);
        player.send(BrightSoundService.ACTION_HISTORY_DIR_CHANGED);
        play(31);
        assertTrue(new String(EasyFile.readFile(new File(other, day.getName()))).contains("title1.mp3"));
        assertFalse(new String(EasyFile.readFile(day)).contains("title1.mp3"));
    }

    @Test
    public void aChangedEqualizerPresetIsAppliedToThePlayingTitle() throws Exception {
        playlist("Rock", 2000, 0, titles(60));
        player.send(BrightSoundService.ACTION_PLAY);
        java.util.List<de.renlezo.brightsound.bl.EqualizerPresetItem> items = new java.util.ArrayList<>();
        // the balance halfway to the left, and two bands
        items.add(new de.renlezo.brightsound.bl.EqualizerPresetItem(de.renlezo.brightsound.bl.EqualizerPreset.CENTER_FREQUENCY_USED_FOR_BALANCE, (short) -50));
        // Two bands, at center frequencies 60000 and 230000, with levels 300 and -200, which the
        // log shows as bands 0 and 1.
        items.add(new de.renlezo.brightsound.bl.EqualizerPresetItem(60000, (short) 300));
        items.add(new de.renlezo.brightsound.bl.EqualizerPresetItem(230000, (short) -200));
        player.send(new Intent(BrightSoundService.ACTION_EQUALIZER_CHANGED).setPackage(app().getPackageName())
                .putExtra(BrightSoundService.EXTRA_NAME_EQUALIZER_PRESET, new de.renlezo.brightsound.bl.EqualizerPreset(0, "", items)));
        // Robolectric records neither the player's volume nor, above SDK 29, the equalizer's bands:
        // the player's debug log tells what the service set
        StringBuilder log = new StringBuilder();
        // Collects every message logged under the player's tag.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("EasyAndroidLogger")) {
            log.append(item.msg).append('\n');
        }
        // A balance of -50 lowers the right volume to 0.5 and keeps the left at 1.0.
        assertTrue(log.toString().contains("setting volume. left = 1.0, right = 0.5"));
        assertTrue(log.toString().contains("band level set (band = 0, level = 300"));
        assertTrue(log.toString().contains("band level set (band = 1, level = -200"));
        assertTrue(player.playing());
    }
}
