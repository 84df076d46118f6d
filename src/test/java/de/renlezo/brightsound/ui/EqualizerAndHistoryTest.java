/*
 * Opens the equalizer and history screens from the main menu while PlaybackTestSupport runs the
 * playback service, then checks the database, the log and the history files. Widgets are found by
 * walking the view tree and picking them by type order or button text. The tests therefore depend
 * on the balance slider coming first and the first band slider second. After any UI action that
 * starts the service, deliverStartedServices() must run before stored presets, logs or files are
 * read, because only then does the service act.
 */
package de.renlezo.brightsound.ui;

import static de.renlezo.brightsound.AppTestData.*;
import static de.renlezo.brightsound.service.PlaybackTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.EqualizerPreset;
import de.renlezo.brightsound.bl.EqualizerPresetItem;
import de.renlezo.brightsound.bl.PlayHistory;
import de.renlezo.brightsound.bl.PlayHistoryItem;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.android.gui.EasyAndroidTableView;
import de.renlezo.brightsound.service.PlaybackTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The equalizer and history screens from the main menu, with the real service playing.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerAndHistoryTest {

    /**
     * Owns the playback service for each test and is destroyed after it.
     */
    private final PlaybackTestSupport player = new PlaybackTestSupport();

    @After
    public void tearDown() {
        player.destroy();
    }

    /**
     * Depth-first with the parent before its children, so results follow the layout order.
     */
    private static void collect(View view, Class<?> type, List<View> result) {
        if (type.isInstance(view)) result.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, result);
            }
        }
    }

    private static List<View> all(android.app.Activity activity, Class<?> type) {
        List<View> result = new ArrayList<>();
        // Starts at the window's decor view, so every view in the activity's window is searched.
        collect(activity.getWindow().getDecorView(), type, result);
        return result;
    }

    private BrightSoundEqualizerActivity openEqualizer(BrightSoundMainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_equalizer));
        // The menu only records the start request; the activity is built from that intent below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrightSoundEqualizerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity to resumed. The services it started are then delivered so
        // the equalizer is applied before the caller asserts.
        BrightSoundEqualizerActivity equalizer = Robolectric.buildActivity(BrightSoundEqualizerActivity.class, intent).setup().get();
        player.deliverStartedServices();
        return equalizer;
    }

    private static short level(EqualizerPreset preset, int index) {
        // Index 0 is the balance item and the band items follow, as the level checks rely on.
        EqualizerPresetItem item = preset.getItemsIncludingBalanceItem().get(index);
        return item.getBandLevel();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches a substring of any log message; items without a message are skipped.
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void theEqualizerStoresAndAppliesEachChangeResetsAndShowsTheStoredPresetAgain() throws Exception {
        playlist("Rock", 2000, 0, titles(60));
        BrightSoundMainActivity main = startMainActivity();
        player.deliverStartedServices();
        // Playback must be running so that equalizer changes reach the player and appear in the
        // log.
        player.send(BrightSoundService.ACTION_PLAY);

        BrightSoundEqualizerActivity equalizer = openEqualizer(main);
        List<View> sliders = all(equalizer, SeekBar.class);
        SeekBar balance = (SeekBar) sliders.get(0);
        SeekBar band = (SeekBar) sliders.get(1);
        // Clears the log so the checks below see only the messages caused by these two changes.
        ShadowLog.clear();
        // The flat balance is progress 100 (see the reset check), so progress 50 stores -50 and
        // turns the right channel down to 0.5.
        balance.setProgress(50);
        // Robolectric's equalizer reports a band level range of 0..0, so the band is moved
        // through its slider's listener, as a drag reports it
        shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, 300, true);
        player.deliverStartedServices();
        EqualizerPreset stored = da().getCurrentEqualizerPreset();
        assertEquals(-50, level(stored, 0));
        assertEquals(300, level(stored, 1));
        assertTrue(logged("setting volume. left = 1.0, right = 0.5"));
        // The band slider's progress 300 becomes level 300 of band 0, the first band after the
        // balance item.
        assertTrue(logged("band level set (band = 0, level = 300"));

        // the stored preset is shown again, and reset returns to flat
        equalizer.finish();
        equalizer = openEqualizer(main);
        balance = (SeekBar) all(equalizer, SeekBar.class).get(0);
        // Reopened, the slider shows the stored balance rather than the flat position.
        assertEquals(50, balance.getProgress());
        ShadowLog.clear();
        for (View view : all(equalizer, Button.class)) {
            // Reset is found by its text. If no button matches, nothing is clicked and the checks
            // below fail.
            if ("Reset".equals(((Button) view).getText().toString())) view.performClick();
        }
        player.deliverStartedServices();
        // The flat balance is progress 100 and level 0, which gives equal volume on both channels.
        assertEquals(100, balance.getProgress());
        assertEquals(0, level(da().getCurrentEqualizerPreset(), 0));
        assertTrue(logged("setting volume. left = 1.0, right = 1.0"));
    }

    private static File today(File folder) {
        // Builds today's file name from PlayHistory's own prefix, date pattern and suffix, so it
        // matches the file the service writes. A run that crosses midnight would name a different
        // file.
        return new File(folder, PlayHistory.FILENAME_PREFIX + new SimpleDateFormat(PlayHistory.DATE_FORMAT_PATTERN).format(new Date()) + PlayHistory.FILENAME_SUFFIX);
    }

    private static void click(android.app.Activity activity, String buttonText) {
        for (View view : all(activity, Button.class)) {
            // Clicks every button with that text, then idles the looper so the work each click
            // posted is finished.
            if (buttonText.equals(((Button) view).getText().toString())) view.performClick();
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theHistoryScreenListsThePlayedDaysAndChangesWhereTheServiceWrites() throws Exception {
        // A folder under the app's files directory is set as the history folder before playback,
        // so the service writes there.
        File folder = new File(app().getFilesDir(), "history");
        folder.mkdirs();
        BrightSoundOptions.setHistoryDir(da(), folder);
        // Four 30-second titles. play(31) runs past the end of the first one, which becomes the
        // single history entry.
        playlist("Rock", 2000, 0, titles(30, 30, 30, 30));
        player.send(BrightSoundService.ACTION_PLAY);
        PlaybackTestSupport.play(31);
        File today = today(folder);
        // A copy under a fixed past date gives the screen a second day to list, and today's file
        // must be the first row.
        Files.copy(today.toPath(), new File(folder, PlayHistory.FILENAME_PREFIX + "2020_01_01" + PlayHistory.FILENAME_SUFFIX).toPath());

        BrightSoundMainActivity main = startMainActivity();
        player.deliverStartedServices();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_history));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BrightSoundHistoryActivity.class.getName(), intent.getComponent().getClassName());
        android.app.Activity history = Robolectric.buildActivity(BrightSoundHistoryActivity.class, intent).setup().get();
        List<View> tables = all(history, EasyAndroidTableView.class);
        // The first table lists the day files; the second lists the items of the selected day.
        EasyAndroidTableView<File> days = (EasyAndroidTableView<File>) tables.get(0);
        EasyAndroidTableView<PlayHistoryItem> items = (EasyAndroidTableView<PlayHistoryItem>) tables.get(1);
        assertEquals(2, days.getNumberOfRows());
        assertEquals(today, days.getRowObject(0));
        // Selecting a day fills the items table.
        days.setSelectedRowIndex(0);
        assertEquals(1, items.getNumberOfRows());
        assertTrue(items.getRowObject(0).getTitle().contains("title0.mp3"));

        // disabled, the service writes nothing
        long written = today.length();
        click(history, "Disable History");
        player.deliverStartedServices();
        // Disabled history means no folder is stored.
        assertEquals(null, BrightSoundOptions.getHistoryDir(da()));
        PlaybackTestSupport.play(31);
        assertEquals(written, today.length());

        // enabled again in the folder that the dialog selects, the service writes there
        click(history, "Enable History");
        // The positive button accepts the folder the dialog offers, which is expected to be the
        // external storage directory.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        player.deliverStartedServices();
        File chosen = Environment.getExternalStorageDirectory();
        assertEquals(chosen.getAbsolutePath(), BrightSoundOptions.getHistoryDir(da()).getAbsolutePath());
        PlaybackTestSupport.play(31);
        assertTrue(today(chosen).exists());
        // New writes land in the chosen folder, while the old file keeps its size.
        assertEquals(written, today.length());
    }
}
