/*
 * Drives the main activity's playlist screen under Robolectric and checks the service intents,
 * shared state and database changes its controls cause. Each test seeds playlists with
 * AppTestData's playlist(), starts the activity, and gets the fragment's laid-out view from
 * screen(). Button results are read from the actions of started service intents. Player status
 * comes in as a broadcast followed by idle(), and the row menu is driven through itemMenu(). In
 * the first test the result of startedServiceActions() is dropped before the clicks, because the
 * next call must return exactly the five click actions.
 */
package de.renlezo.brightsound;

import static de.renlezo.brightsound.AppTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.service.BrightSoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

/**
 * The playlist screen's controls and its item menu, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Looks up the fragment in R.id.container afresh each time and lays out its view, so that
     * clicks and list rows work on a view that may have been replaced.
     */
    private static View screen(BrightSoundMainActivity activity) {
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        layout(view);
        return view;
    }

    /**
     * The default -1 makes a missing seek extra fail the equality checks instead of matching 0.
     */
    private static int seekExtra() {
        return lastStartedService().getIntExtra(BrightSoundService.EXTRA_NAME_SEEK_POS_IN_MILLIS, -1);
    }

    @Test
    public void theControlsSendTheServiceActions() throws Exception {
        long rock = playlist("Rock", 2000, 0, "/m/a.mp3", "/m/b.mp3", "/m/c.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        View screen = screen(activity);
        startedServiceActions();
        for (int id : new int[]{R.id.main_activity_playOrPauseButton, R.id.main_activity_previousTitleButton, R.id.main_activity_nextTitleButton,
                R.id.main_activity_seekBackwardsButton, R.id.main_activity_seekForwardButton}) {
            click(screen, id);
        }
        assertEquals(Arrays.asList(BrightSoundService.ACTION_PLAY, BrightSoundService.ACTION_PREV, BrightSoundService.ACTION_NEXT,
                BrightSoundService.ACTION_SEEK_MINUS_10_SECONDS, BrightSoundService.ACTION_SEEK_PLUS_10_SECONDS), startedServiceActions());

        ListView list = screen.findViewById(R.id.main_activity_main_list_view);
        // Clicking the third row asks the service to jump to that item by its index, 2.
        shadowOf(list).performItemClick(2);
        Intent setItem = lastStartedService();
        assertEquals(BrightSoundService.ACTION_SET_ITEM_INDEX, setItem.getAction());
        assertEquals(2, setItem.getIntExtra(BrightSoundService.EXTRA_NAME_ITEM_INDEX, -1));

        // the service's status for the open collection: playing at 1:00 of 5:00, buffering
        BrightSoundSharedData.setCurrentAudioCollectionID(rock);
        BrightSoundSharedData.setCurrentSongBuffered(false);
        BrightSoundSharedData.setCurrentSongBufferedPercent(40);
        activity.sendBroadcast(new Intent(BrightSoundConstants.PLAYER_ACTION_AUDIO_ITEM_INFO)
                .putExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_AUDIO_COLLECTION_ID, rock)
                .putExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_IS_PLAYING, true)
                .putExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_POSITION, 60000)
                .putExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_DURATION, 300000));
        // Runs the main looper, so the receiver has updated the views before they are read.
        idle();
        // 60000 ms and 300000 ms show as 1:00 and 5:00; the seek bar takes the milliseconds
        // directly as its progress and max.
        assertTrue(((TextView) screen.findViewById(R.id.main_activity_item_info_label)).getText().toString().endsWith("1:00 / 5:00"));
        SeekBar progress = screen.findViewById(R.id.main_activity_progressBar);
        assertEquals(300000, progress.getMax());
        assertEquals(60000, progress.getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_activity_bufferbar).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.main_activity_bufferbar_message)).getText().toString().contains("40%"));
        click(screen, R.id.main_activity_bufferring_cancel_button);
        assertEquals(BrightSoundService.ACTION_CANCEL_BUFFERING, lastStartedService().getAction());
        // Once the status says playing, the same button sends PAUSE instead of PLAY.
        click(screen, R.id.main_activity_playOrPauseButton);
        assertEquals(BrightSoundService.ACTION_PAUSE, lastStartedService().getAction());

        // Plus one minute from the broadcast position 60000 gives 120000. The ten-minute jumps
        // overshoot either end, so they clamp to 0 and to the duration 300000.
        click(screen, R.id.main_activity_plus_1_minute);
        Intent seek = lastStartedService();
        assertEquals(BrightSoundService.ACTION_SEEK, seek.getAction());
        assertEquals(120000, seek.getIntExtra(BrightSoundService.EXTRA_NAME_SEEK_POS_IN_MILLIS, -1));
        click(screen, R.id.main_activity_minus_10_minutes);
        assertEquals(0, seekExtra());
        click(screen, R.id.main_activity_plus_10_minutes);
        assertEquals(300000, seekExtra());
        // Only the end of a drag sends a seek, using the bar's progress at that moment.
        progress.setProgress(150000);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        assertEquals(150000, seekExtra());

        SeekBar volume = screen.findViewById(R.id.main_activity_volume_seek_bar);
        // A change made by the user on the volume bar sets the STREAM_MUSIC volume to the bar's
        // value, here 3.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theCollectionPanelCarModeAndSpeakModeButtonsWork() throws Exception {
        playlist("Jazz", 1000, 0, "/m/j1.mp3");
        playlist("Rock", 2000, 0, "/m/a.mp3", "/m/b.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        View screen = screen(activity);
        // The screen opens on Rock, and the next collection button moves to Jazz, whose list holds
        // its single item.
        assertEquals("Rock", ((TextView) screen.findViewById(R.id.main_activity_audioCollectionLabel)).getText().toString());
        click(screen, R.id.main_activity_nextAudioCollectionButton);
        // Read again, because the switch may give the fragment a new view.
        screen = screen(activity);
        assertEquals("Jazz", ((TextView) screen.findViewById(R.id.main_activity_audioCollectionLabel)).getText().toString());
        assertEquals(1, ((ListView) screen.findViewById(R.id.main_activity_main_list_view)).getCount());

        // With speak mode on, a button also speaks its name through text-to-speech, and still
        // sends its action to the service.
        click(screen, R.id.main_activity_speakModeButton);
        assertTrue(BrightSoundOptions.getSpeakMode(da()));
        click(screen, R.id.main_activity_nextTitleButton);
        assertEquals("Next title", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(BrightSoundService.ACTION_NEXT, lastStartedService().getAction());

        click(screen, R.id.main_activity_carModeButton);
        assertTrue(BrightSoundOptions.getCarMode(da()));
        assertTrue(BrightSoundMainActivity.isCarMode());
    }

    /**
     * Builds the row at adapter position index and taps its menu button. It then hands the chosen
     * item straight to the popup's listener and runs the looper, so the edit and any service
     * intent are done before the caller asserts.
     */
    private static void itemMenu(BrightSoundMainActivity activity, int index, int menuItemID) {
        ListView list = screen(activity).findViewById(R.id.main_activity_main_list_view);
        View row = list.getAdapter().getView(index, null, list);
        row.findViewById(R.id.drag_sort_list_item_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItemID));
        idle();
    }

    @Test
    public void theItemMenuEditsTheCollection() throws Exception {
        long rock = playlist("Rock", 2000, 1, "/m/a.mp3", "/m/b.mp3", "/m/c.mp3", "/m/d.mp3");
        BrightSoundMainActivity activity = startMainActivity();

        // The current item is b at index 1. Play next moves d from index 3 to just after it, at
        // index 2, and the current index stays 1.
        itemMenu(activity, 3, R.id.playlist_context_menu_play_next);
        assertEquals(Arrays.asList("/m/a.mp3", "/m/b.mp3", "/m/d.mp3", "/m/c.mp3"), paths(rock));
        assertEquals(1, da().getAudioCollection(rock).getCurrentIndex());
        assertTrue(startedServiceActions().contains(BrightSoundService.ACTION_REFRESH));

        // Removing a, which lies above the current item, shifts the current index from 1 to 0 and
        // shows the undo bar. Undo restores the order and index 1, and hides the bar.
        itemMenu(activity, 0, R.id.playlist_context_menu_remove);
        assertEquals(Arrays.asList("/m/b.mp3", "/m/d.mp3", "/m/c.mp3"), paths(rock));
        assertEquals(0, da().getAudioCollection(rock).getCurrentIndex());
        View screen = screen(activity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_activity_undobar).getVisibility());
        click(screen, R.id.main_activity_undo_delete_button);
        assertEquals(Arrays.asList("/m/a.mp3", "/m/b.mp3", "/m/d.mp3", "/m/c.mp3"), paths(rock));
        assertEquals(1, da().getAudioCollection(rock).getCurrentIndex());
        assertEquals(View.GONE, screen.findViewById(R.id.main_activity_undobar).getVisibility());

        // The dialog takes a 1-based position: entering 3 moves a from index 0 to index 2.
        itemMenu(activity, 0, R.id.playlist_context_menu_set_pos);
        AlertDialog position = ShadowAlertDialog.getLatestAlertDialog();
        find(position.getWindow().getDecorView(), EditText.class).setText("3");
        position.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("/m/b.mp3", "/m/d.mp3", "/m/a.mp3", "/m/c.mp3"), paths(rock));

        // Copy-replace on b makes the clipboard [b], and copy-add on c makes it [b, c]. Paste on
        // row 1, which is d, inserts both right after that row.
        itemMenu(activity, 0, R.id.playlist_context_menu_copy_replace);
        itemMenu(activity, 3, R.id.playlist_context_menu_copy_add);
        itemMenu(activity, 1, R.id.playlist_context_menu_paste);
        assertEquals(Arrays.asList("/m/b.mp3", "/m/d.mp3", "/m/b.mp3", "/m/c.mp3", "/m/a.mp3", "/m/c.mp3"), paths(rock));

        // Row 4 is now a, and its details dialog shows the file name as the title and the full
        // path.
        itemMenu(activity, 4, R.id.playlist_context_menu_show_details);
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains("Title: a.mp3") && details.contains("Path: /m/a.mp3"));
        assertFalse(activity.isFinishing());
    }
}
