/*
 * Drives the main activity through Robolectric and hands every service intent it starts to a real
 * BrightSoundService, so the screens, dialogs, stored options and notifications are checked
 * against what the service really does. Each test builds its data with the AppTestData helpers,
 * starts the activity and acts on the user interface. It then calls deliverStartedServices before
 * asserting, because intents the activity starts wait in the shadow application until that call
 * hands them to the service.
 */
package de.renlezo.brightsound.service;

import static de.renlezo.brightsound.AppTestData.*;
import static de.renlezo.brightsound.service.PlaybackTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.model.ApplicationModel;
import de.renlezo.generalclasses.bl.EasyFile;
import de.renlezo.generalclasses.bl.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The main activity and the real service together, the service receiving the intents that the
 * app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPlaybackTest {

    /**
     * A new support object for each test; its constructor clears the application context and
     * registers the broadcast receivers, so it exists before any service is started.
     */
    private final PlaybackTestSupport player = new PlaybackTestSupport();

    @After
    public void tearDown() {
        // Destroys the service, if one was made, and clears the activity-running flag, so the next
        // test starts without a service from this one.
        player.destroy();
    }

    /**
     * Reads the view of the fragment in the container and lays it out, so that lookups and clicks
     * reach measured children; tests call it again after each action to see the current state.
     */
    private static View screen(BrightSoundMainActivity activity) {
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        layout(view);
        return view;
    }

    /**
     * Finds the ListView inside the dialog's decor view, so list dialogs can be clicked by
     * position.
     */
    private static ListView dialogList(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void theServiceStatusReachesThePlaylistScreen() throws Exception {
        // The collection starts at its second title, which the info label later shows as 2/2 and
        // title1.mp3.
        playlist("Rock", 2000, 1, titles(60, 60));
        BrightSoundMainActivity activity = startMainActivity();
        // a service that is started without the activity knows the application's context itself
        ApplicationModel.setApplicationContext(null);
        // The click only queues a start-service intent; deliverStartedServices then hands it to
        // the service.
        click(screen(activity), R.id.main_activity_playOrPauseButton);
        player.deliverStartedServices();
        // Three seconds of main-looper time pass, so the label ends with 0:03 of the 1:00 title.
        PlaybackTestSupport.play(3);
        // The status request makes the service broadcast, and the activity shows that broadcast in
        // its info label.
        player.send(BrightSoundService.ACTION_REQUEST_UPDATE_STATUS);
        View screen = screen(activity);
        String info = ((TextView) screen.findViewById(R.id.main_activity_item_info_label)).getText().toString();
        assertTrue(info, info.startsWith("2/2: Artist - title1.mp3") && info.endsWith("0:03 / 1:00"));
        // While the service plays, the same button now starts a pause intent; it is only read from
        // the queue, not delivered.
        click(screen, R.id.main_activity_playOrPauseButton);
        assertEquals(BrightSoundService.ACTION_PAUSE, lastStartedService().getAction());
    }

    @Test
    public void aNewCollectionIsAssertedByTheServiceAndThenOpened() throws Exception {
        // External storage is marked as mounted so the m3u file can be written to its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] paths = titles(60, 60);
        File m3u = new File(Environment.getExternalStorageDirectory(), "party.m3u");
        // The playlist file holds both title paths, one per line.
        EasyFile.writeStringToFile(m3u, paths[0] + "\n" + paths[1] + "\n");
        BrightSoundMainActivity activity = startMainActivity();

        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking entry 4 of the dialog shown at start opens the file dialog that is read next.
        shadowOf(dialogList(sources)).performItemClick(4);
        idle();
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialogList(files);
        // The file list fills in the background; this polls up to 50 settle rounds of about 300 ms
        // each until the list has entries.
        for (int i = 0; i < 50 && list.getCount() == 0; i++) {
            PlaybackTestSupport.settle();
        }
        int entry = 0;
        while (!"party.m3u".equals(list.getItemAtPosition(entry))) entry++;
        shadowOf(list).performItemClick(entry);
        idle();
        // Confirming the chosen file creates the collection whose id is read next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        long id = da().getIDOfAudioCollectionLabel("party.m3u");
        // Delivering the intents lets the service open the new collection, after which the screen
        // lists its two titles and the database records it as last accessed.
        player.deliverStartedServices();
        idle();
        assertEquals(2, ((ListView) screen(activity).findViewById(R.id.main_activity_main_list_view)).getCount());
        assertEquals("party.m3u", ((TextView) screen(activity).findViewById(R.id.main_activity_audioCollectionLabel)).getText().toString());
        assertEquals(id, da().getLastAccessedAudioCollectionID());
    }

    @Test
    public void theSleepTimeOfTheMainMenuPausesWhenReachedAndARepeatingOneStays() throws Exception {
        // One title of 600 s, so playback cannot run out before the sleep time.
        playlist("Rock", 2000, 0, titles(600));
        BrightSoundMainActivity activity = startMainActivity();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.main_sleep));
        idle();
        // Entry 1 of the sleep dialog, once confirmed, stores a sleep time 15 minutes ahead that
        // also repeats every 15 minutes.
        shadowOf(dialogList(ShadowAlertDialog.getLatestAlertDialog())).performItemClick(1);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Pair<Long, Long> sleep = BrightSoundOptions.getSleepAndRepeatTime(da());
        assertEquals((Long) (15 * 60000L), sleep.getSecond());
        // The sleep time must be now plus 15 minutes, give or take one minute for time spent in
        // the test.
        assertTrue(Math.abs(sleep.getFirst() - System.currentTimeMillis() - 15 * 60000L) < 60000L);
        // The service receives the intents the dialog started and shows the sleep notification.
        player.deliverStartedServices();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(BrightSoundNotification.SLEEP_NOTIFICATION_ID));

        player.send(BrightSoundService.ACTION_PLAY);
        assertTrue(player.playing());
        // the sleep time is reached
        BrightSoundOptions.setSleepTime(da(), System.currentTimeMillis() - 1000, 15 * 60000L);
        player.send(BrightSoundService.ACTION_SLEEP_OPTIONS_CHANGED);
        // the service's next status sees the sleep time
        player.send(BrightSoundService.ACTION_REQUEST_UPDATE_STATUS);
        assertFalse(player.playing());
        assertEquals((Long) (15 * 60000L), BrightSoundOptions.getSleepAndRepeatTime(da()).getSecond());
        assertNotNull(shadowOf(notifications).getNotification(BrightSoundNotification.SLEEP_NOTIFICATION_ID));
        // played again soon after: the repeating sleep time is set anew
        player.send(BrightSoundService.ACTION_PLAY);
        // Playing again puts the sleep time more than 14 minutes after now, armed anew from the
        // current time.
        assertTrue(BrightSoundOptions.getSleepAndRepeatTime(da()).getFirst() > System.currentTimeMillis() + 14 * 60000L);

        // Without a repeat time, reaching the sleep time pauses and removes the sleep
        // notification.
        BrightSoundOptions.setSleepTime(da(), System.currentTimeMillis() - 1000, null);
        player.send(BrightSoundService.ACTION_SLEEP_OPTIONS_CHANGED);
        // the service's next status sees the sleep time
        player.send(BrightSoundService.ACTION_REQUEST_UPDATE_STATUS);
        assertFalse(player.playing());
        assertNull(shadowOf(notifications).getNotification(BrightSoundNotification.SLEEP_NOTIFICATION_ID));
    }
}
