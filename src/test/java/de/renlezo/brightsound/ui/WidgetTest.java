/*
 * Places each home-screen widget provider through Robolectric's app widget manager, clicks its
 * buttons and reads its views. Each button click is checked against the action of the service
 * intent it starts, and the widget's text or image is checked once the service plays. Because
 * every update recreates a widget's views, views are fetched again with getViewFor after anything
 * that updates the widgets, and a view taken earlier is never reused after that. Playback runs on
 * real threads, so a sleep followed by idle() comes before reading what the service pushed to the
 * widgets.
 */
package de.renlezo.brightsound.ui;

import static de.renlezo.brightsound.AppTestData.*;
import static de.renlezo.brightsound.service.PlaybackTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.brightsound.service.PlaybackTestSupport;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The home-screen widgets, placed through Robolectric's app widget manager, with the real service.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own player, destroyed in
     * tearDown.
     */
    private final PlaybackTestSupport player = new PlaybackTestSupport();
    /**
     * Taken from the application's widget manager; all widgets of a test are created and read
     * through this shadow.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

    public WidgetTest() {
        // as a launcher does: an update replaces the widget's views
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() {
        player.destroy();
    }

    private View place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Creates the widget and returns its current view; only suited to views read before the
        // next update replaces them.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    /**
     * Clicks each button and tells the action of the service intent that it started.
     */
    private static void assertButtons(View widget, int[] buttons, String... actions) {
        // Called once before the first click; its result is not used.
        startedServiceActions();
        // Clicks buttons[i] and expects actions[i] as the last started service's action, so
        // actions needs at least as many entries as buttons.
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(actions[i], lastStartedService().getAction());
        }
    }

    /**
     * Play, pause, prev, next, in the same order as ACTIONS, so index i of each array pairs a
     * button with its action.
     */
    private static final int[] BUTTONS_4X1 = {R.id.widget_4x1_play, R.id.widget_4x1_pause, R.id.widget_4x1_prev, R.id.widget_4x1_next};
    private static final int[] BUTTONS_4X2 = {R.id.widget_4x2_play, R.id.widget_4x2_pause, R.id.widget_4x2_prev, R.id.widget_4x2_next};
    private static final String[] ACTIONS = {BrightSoundService.ACTION_PLAY, BrightSoundService.ACTION_PAUSE, BrightSoundService.ACTION_PREV, BrightSoundService.ACTION_NEXT};

    @Test
    public void the4x1And4x2WidgetsShowTheTitleAndKeepTheirButtons() throws Exception {
        View black = place(BrightSoundWidget4x1Black.class, R.layout.widget_4x1_black_layout);
        int whiteId = widgets.createWidget(BrightSoundWidget4x1White.class, R.layout.widget_4x1_white_layout);
        int largeId = widgets.createWidget(BrightSoundLargeWidget.class, R.layout.widget_4x1_gray_layout);
        // The ids are kept so fresh views can be fetched after playback updates the widgets.
        int grayId = widgets.createWidget(BrightSoundWidget4x2Gray.class, R.layout.widget_4x2_gray_layout);
        widgets.createWidget(BrightSoundWidget4x2Black.class, R.layout.widget_4x2_black_layout);
        widgets.createWidget(BrightSoundWidget4x2White.class, R.layout.widget_4x2_white_layout);
        assertButtons(black, BUTTONS_4X1, ACTIONS);
        black.findViewById(R.id.widget_4x1_open_application).performClick();
        // The open-application button starts the main activity rather than the service.
        assertEquals(BrightSoundMainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        playlist("Rock", 2000, 0, titles(60, 60));
        player.send(BrightSoundService.ACTION_PLAY);
        // The service plays on its own thread; the sleep lets it start and update the widgets
        // before idle() runs what it posted.
        Thread.sleep(200);
        idle();
        for (int id : new int[]{whiteId, largeId}) {
            // Fetched again after the update, since the view placed before it has been replaced.
            View widget = widgets.getViewFor(id);
            // The label shows the first title of the playlist once playing.
            assertEquals("Artist - title0.mp3", ((TextView) widget.findViewById(R.id.widget_4x1_label)).getText().toString());
            assertButtons(widget, BUTTONS_4X1, ACTIONS);
        }
        View gray = widgets.getViewFor(grayId);
        assertEquals("Artist - title0.mp3", ((TextView) gray.findViewById(R.id.widget_4x2_label)).getText().toString());
        assertButtons(gray, BUTTONS_4X2, ACTIONS);
        // On the 4x2 widget the album area opens the main activity.
        gray.findViewById(R.id.widget_4x2_album).performClick();
        assertEquals(BrightSoundMainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    private static Bitmap image(View widget) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.update)).getDrawable()).getBitmap();
    }

    @Test
    public void theSmallWidgetsToggleStopAfterTheTitleAndEditProperties() throws Exception {
        int smallId = widgets.createWidget(BrightSoundSmallWidget.class, R.layout.small_widget_layout);
        // Before playback the single button toggles play and pause, and the image shows the play
        // icon.
        assertButtons(widgets.getViewFor(smallId), new int[]{R.id.update}, BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE);
        // sameAs compares the widget's bitmap pixel by pixel with the drawable loaded from
        // resources.
        assertTrue(image(widgets.getViewFor(smallId)).sameAs(EasyAndroidGUIUtil.loadImage(app().getResources(), R.drawable.widget_icon_play)));

        playlist("Rock", 2000, 0, titles(60, 60));
        player.send(BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE);
        Thread.sleep(200);
        idle();
        // While playing, the same button shows the pause icon instead.
        assertTrue(image(widgets.getViewFor(smallId)).sameAs(EasyAndroidGUIUtil.loadImage(app().getResources(), R.drawable.widget_icon_pause)));
        assertButtons(widgets.getViewFor(smallId), new int[]{R.id.update}, BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE);
        player.send(BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE);
        // Read straight after the second toggle, with no sleep, and it must already show play
        // again.
        assertTrue(image(widgets.getViewFor(smallId)).sameAs(EasyAndroidGUIUtil.loadImage(app().getResources(), R.drawable.widget_icon_play)));

        View stop = place(StopAfterCurrentTitleSmallWidget.class, R.layout.small_widget_layout);
        stop.findViewById(R.id.update).performClick();
        // The widget's click only starts a service intent; the option changes once the intent is
        // delivered to the service.
        player.deliverStartedServices();
        assertEquals(BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE, BrightSoundOptions.getRepeatAndStopMode(da()));

        View edit = place(EditPropertiesSmallWidget.class, R.layout.small_widget_layout);
        edit.findViewById(R.id.update).performClick();
        // The edit widget starts an activity, not the service; its intent is reused to build that
        // activity.
        Intent editIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(EditPropertiesOfCurrentSongActivity.class.getName(), editIntent.getComponent().getClassName());
        // A current item is set before the activity is built from the intent.
        CommonAudioData.setCurrentPlayedItem(app(), "ARTIST", "", "TITLE", "/m/a.mp3");
        EditPropertiesOfCurrentSongActivity activity = Robolectric.buildActivity(EditPropertiesOfCurrentSongActivity.class, editIntent).setup().get();
        // With no Bright Playlist Maker present, the activity shows a toast, starts the main
        // activity and finishes.
        assertEquals("Bright Playlist Maker not installed", ShadowToast.getTextOfLatestToast());
        assertEquals(BrightSoundMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theEventLogWidgetSendsItsActionsAndShowsTheServiceTexts() throws Exception {
        int logId = widgets.createWidget(BrightSoundEventLogWidget.class, R.layout.event_log_widget_layout);
        // Four buttons, the last sending ACTION_QUIT.
        assertButtons(widgets.getViewFor(logId), new int[]{R.id.event_log_widget_prev_type_button, R.id.event_log_widget_next_type_button,
                        R.id.event_log_widget_save_button, R.id.event_log_widget_quit_button},
                BrightSoundService.ACTION_LOG_WIDGET_PREV_EVENT_TYPE, BrightSoundService.ACTION_LOG_WIDGET_NEXT_EVENT_TYPE,
                BrightSoundService.ACTION_LOG_WIDGET_SAVE_LOG, BrightSoundService.ACTION_QUIT);
        playlist("Rock", 2000, 0, titles(60));
        // Sent after a playlist exists, so the service has events to show in the widget's texts.
        player.send(BrightSoundService.ACTION_LOG_WIDGET_NEXT_EVENT_TYPE);
        View widget = widgets.getViewFor(logId);
        assertEquals("BrightSound Event Log", ((TextView) widget.findViewById(R.id.event_log_widget_title_text_view)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.event_log_widget_type_text_view)).getText().toString().startsWith("Type: "));
        assertTrue(((TextView) widget.findViewById(R.id.event_log_widget_main_text_view)).getText().length() > 0);
        // The next-type button keeps working after the service has updated the widget.
        assertButtons(widget, new int[]{R.id.event_log_widget_next_type_button}, BrightSoundService.ACTION_LOG_WIDGET_NEXT_EVENT_TYPE);
    }
}
