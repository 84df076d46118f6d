/*
 * Starts the main activity on seeded playlists and works its list, drawer and options menu the way
 * a user would. Results are checked in the database, in the rebuilt views, in dialogs and toasts,
 * and in the activities and services the activity starts. Views are read from the fragments in
 * R.id.container and R.id.navigation_drawer, and the playlist view is laid out before reading so
 * its adapter makes rows. Every step ends with the looper idled. Drawer context menu choices are
 * made by handing the drawer fragment a menu item that carries a chosen row position.
 */
package de.renlezo.brightsound;

import static de.renlezo.brightsound.AppTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.ui.BrightSoundStyleDefinition;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.bl.EasyFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The main screen from the app's start: the first start, the drawer and the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static ListView playlistView(BrightSoundMainActivity activity) {
        // The playlist fragment sits in the container. Its view is laid out on every call, so a
        // list rebuilt by the last step has rows to count.
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        layout(view);
        return view.findViewById(R.id.main_activity_main_list_view);
    }

    private static ListView drawerList(BrightSoundMainActivity activity) {
        // The drawer fragment's root view is the ListView itself, hence the cast.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private static String drawerLabel(BrightSoundMainActivity activity, int position) {
        // Drawer entries are Pairs with an icon resource first and the label second, for example
        // R.drawable.icon_lock for a locked collection.
        return (String) ((android.util.Pair<?, ?>) drawerList(activity).getItemAtPosition(position)).second;
    }

    private static String title(Dialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * With no collection seeded, the start opens the new collection dialog instead of a list.
     */
    @Test
    public void theFirstStartOnAnEmptyDatabaseOpensTheNewCollectionDialog() {
        startMainActivity();
        assertEquals("New Audio Collection...", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void aStartShowsTheLastAccessedCollectionWithTheCurrentItemMarked() throws Exception {
        playlist("Old", 1000, 0, "/m/old.mp3");
        playlist("Rock", 2000, 1, "/m/a.mp3", "/m/b.mp3", "/m/c.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        ListView list = playlistView(activity);
        assertEquals(3, list.getCount());
        View current = list.getAdapter().getView(1, null, list);
        assertEquals("b.mp3", ((android.widget.TextView) current.findViewById(R.id.drag_sort_list_item_text_heading)).getText().toString());
        assertEquals(BrightSoundStyleDefinition.getListViewSelectedItemBackgroundColor(), ((ColorDrawable) current.getBackground()).getColor());
        assertEquals(BrightSoundStyleDefinition.getListViewUnselectedItemBackgroundColor(), ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
    }

    /**
     * Drawer rows: <New> and <Search>, then the collections by last access. Rock at 2000 is
     * current and gets the "-> " mark, Locked at 1500 is row 3 with the lock icon, and Old at 1000
     * is row 4.
     */
    @Test
    public void theDrawerListsItsEntriesAndOpensATappedCollection() throws Exception {
        playlist("Old", 1000, 0, "/m/old.mp3");
        long locked = playlist("Locked", 1500, 0, "/m/l1.mp3", "/m/l2.mp3");
        da().updateAudioCollectionAutomaticDeletionAllowed(locked, false);
        playlist("Rock", 2000, 0, "/m/a.mp3", "/m/b.mp3", "/m/c.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        ListView drawer = drawerList(activity);
        assertEquals(5, drawer.getCount());
        assertEquals("<New>", drawerLabel(activity, 0));
        assertEquals("<Search>", drawerLabel(activity, 1));
        assertEquals("-> Rock", drawerLabel(activity, 2));
        assertEquals("Locked", drawerLabel(activity, 3));
        assertEquals(R.drawable.icon_lock, ((android.util.Pair<?, ?>) drawer.getItemAtPosition(3)).first);

        // Tapping row 4 opens Old, whose single item fills the list, and makes Old the last
        // accessed collection.
        shadowOf(drawer).performItemClick(4);
        idle();
        assertEquals(1, playlistView(activity).getCount());
        assertEquals("Old", da().getAudioCollection(da().getLastAccessedAudioCollectionID()).getLabel());

        shadowOf(drawer).performItemClick(1);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Search Audio Collection", title(search));
        ListView labels = find(search.getWindow().getDecorView(), ListView.class);
        // The search lists labels by last access: Old, just opened, then Rock, then Locked at
        // position 2. Locked's two items are shown after the tap.
        assertEquals("Old", labels.getItemAtPosition(0));
        assertEquals("Rock", labels.getItemAtPosition(1));
        shadowOf(labels).performItemClick(2);
        idle();
        assertEquals(2, playlistView(activity).getCount());
    }

    static void drawerMenu(BrightSoundMainActivity activity, int menuItemID, int position) {
        Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The menu info carries only the row position; targetView is null and the ID is 0.
        final android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(null, position, 0);
        // A RoboMenuItem subclass returns this info, in the way a long press on the drawer row
        // would supply it.
        drawer.onContextItemSelected(new RoboMenuItem(menuItemID) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    @Test
    public void theDrawerMenuRenamesRemovesLocksAndUnlocks() throws Exception {
        long old = playlist("Old", 1000, 0, "/m/old.mp3");
        long rock = playlist("Rock", 2000, 0, "/m/a.mp3");
        BrightSoundMainActivity activity = startMainActivity();

        // Row 3 is Old, behind the two fixed rows and the current Rock.
        drawerMenu(activity, R.id.navigation_drawer_context_menu_rename, 3);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // Renaming Old to Rock clashes with an existing label. The label stays, a toast says it
        // already exists, and the rename dialog is shown again.
        find(rename.getWindow().getDecorView(), EditText.class).setText("Rock");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Old", da().getAudioCollection(old).getLabel());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already exists"));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The second dialog takes a free label, which is saved and shown in the drawer.
        find(again.getWindow().getDecorView(), EditText.class).setText("Jazz");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Jazz", da().getAudioCollection(old).getLabel());
        assertEquals("Jazz", drawerLabel(activity, 3));

        drawerMenu(activity, R.id.navigation_drawer_context_menu_lock, 3);
        // Lock clears automaticDeletionAllowed, and unlock sets it again.
        assertFalse(da().getAudioCollection(old).getAutomaticDeletionAllowed());
        drawerMenu(activity, R.id.navigation_drawer_context_menu_unlock, 3);
        assertTrue(da().getAudioCollection(old).getAutomaticDeletionAllowed());

        drawerMenu(activity, R.id.navigation_drawer_context_menu_remove, 3);
        // Declining the confirmation keeps the collection. Confirming removes only Old, leaving
        // the drawer with <New>, <Search> and Rock.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(da().getAudioCollection(old));
        drawerMenu(activity, R.id.navigation_drawer_context_menu_remove, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, da().getAudioCollection(old));
        assertNotNull(da().getAudioCollection(rock));
        assertEquals(3, drawerList(activity).getCount());
    }

    private static void menu(BrightSoundMainActivity activity, RoboMenuItem item) {
        // Each menu choice is followed by idle, so its dialogs and database writes are done before
        // the next step.
        activity.onOptionsItemSelected(item);
        idle();
    }

    private static void menu(BrightSoundMainActivity activity, int menuItemID) {
        menu(activity, new RoboMenuItem(menuItemID));
    }

    @Test
    public void theMainMenuSetsOptionsAndOrdersThePlaylist() throws Exception {
        // Paths start as c, a, b with c current, so sorting and shuffling can be seen to move the
        // current marker with its item.
        long rock = playlist("Rock", 2000, 0, "/m/c.mp3", "/m/a.mp3", "/m/b.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        BrightSoundDA da = da();

        menu(activity, R.id.main_loop_mode);
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Repeat and Stop Mode", title(modes));
        // Row 3 of the mode list is PLAY_CURRENT_ONCE.
        shadowOf(find(modes.getWindow().getDecorView(), ListView.class)).performItemClick(3);
        idle();
        assertEquals(BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE, BrightSoundOptions.getRepeatAndStopMode(da));

        // Sorting orders the paths to a, b, c, and the current index follows c from 0 to 2. The
        // list shows a.mp3 first, and the service receives ACTION_REFRESH.
        menu(activity, R.id.main_sort);
        assertEquals(java.util.Arrays.asList("/m/a.mp3", "/m/b.mp3", "/m/c.mp3"), paths(rock));
        assertEquals(2, da.getAudioCollection(rock).getCurrentIndex());
        assertEquals("a.mp3", playlistView(activity).getAdapter().getView(0, null, playlistView(activity))
                .<android.widget.TextView>findViewById(R.id.drag_sort_list_item_text_heading).getText().toString());
        assertTrue(startedServiceActions().contains(de.renlezo.brightsound.service.BrightSoundService.ACTION_REFRESH));
        // A shuffle keeps three items, and the current index still points at c whatever order
        // results.
        menu(activity, R.id.main_randomize_order);
        assertEquals(3, paths(rock).size());
        assertEquals("/m/c.mp3", paths(rock).get(da.getAudioCollection(rock).getCurrentIndex()));

        // The same RoboMenuItem is kept, so its checked state as set by the activity can be read
        // afterwards.
        RoboMenuItem pathDetails = new RoboMenuItem(R.id.main_show_path_details_in_playlist);
        menu(activity, pathDetails);
        assertTrue(pathDetails.isChecked());
        assertTrue(BrightSoundOptions.getShowPathDetailsInPlaylist(da));
        View row = playlistView(activity).getAdapter().getView(0, null, playlistView(activity));
        // With path details on, each row's content line shows the path, which here contains /m/.
        assertTrue(((android.widget.TextView) row.findViewById(R.id.drag_sort_list_item_text_content)).getText().toString().contains("/m/"));

        RoboMenuItem shake = new RoboMenuItem(R.id.main_option_shake_and_flip_gestures);
        // The first choice turns the gesture option off, so it starts on; the second turns it back
        // on and checks the item.
        menu(activity, shake);
        assertFalse(BrightSoundOptions.getShakeAndFlipGestureEnabled(da));
        menu(activity, shake);
        assertTrue(shake.isChecked());
        assertTrue(BrightSoundOptions.getShakeAndFlipGestureEnabled(da));
    }

    @Test
    public void theMainMenuShowsAboutVersionLogAndStartsMailBrowserAndQuit() throws Exception {
        playlist("Rock", 2000, 0, "/m/a.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        // the first start of this version showed the version log by itself
        assertTrue(new File(BrightSoundUtil.getApplicationDir(activity), "currentVersion.dat").exists());

        // The About message names version 1.0, as the manifest does.
        menu(activity, R.id.main_about);
        assertEquals("About", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Version 1.0 (1)"));
        menu(activity, R.id.main_version_log);
        assertEquals("Version log/what's new?", title(ShadowAlertDialog.getLatestAlertDialog()));
        // its "mail" link, as the page's WebView resolves it against the folder of the base address
        WebView page = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class);
        // The page is loaded with a base address. Cutting that address after its last slash and
        // adding mail builds the link as a relative href resolves, and the client's handling of
        // the link starts a chooser.
        String baseUrl = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1) + "mail");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        menu(activity, R.id.main_send_feedback);
        // Feedback starts a chooser that wraps a send intent, whose first recipient is checked.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        menu(activity, R.id.main_open_web_site);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // With a current played item set, the edit properties choice ends in a dialog titled Not
        // installed.
        CommonAudioData.setCurrentPlayedItem(activity, "ARTIST", "ALBUM", "TITLE", "/m/a.mp3");
        menu(activity, R.id.main_edit_properties);
        assertEquals("Not installed", title(ShadowAlertDialog.getLatestAlertDialog()));

        // Drains the service intents started so far, so only those started by quit are compared.
        startedServiceActions();
        menu(activity, R.id.main_quit);
        // Quit sends exactly one ACTION_QUIT to the service and finishes the activity.
        assertEquals(java.util.Arrays.asList(de.renlezo.brightsound.service.BrightSoundService.ACTION_QUIT), startedServiceActions());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeThemeDoneRecreatesTheActivityInTheNewTheme() throws Exception {
        playlist("Rock", 2000, 0, "/m/a.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        menu(activity, R.id.main_change_theme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One press of next moves the chooser to Light. Done stores LIGHT, and after idle the
        // style definition already reports the new selected background colour.
        dialog.findViewById(R.id.choose_theme_next_button).performClick();
        assertEquals("Light", ((android.widget.TextView) dialog.findViewById(R.id.choose_theme_theme_title)).getText().toString());
        dialog.findViewById(R.id.choose_theme_done_button).performClick();
        idle();
        assertEquals(BrightSoundStyleDefinition.Theme.LIGHT, BrightSoundOptions.getTheme(da()));
        assertEquals(-8072466, BrightSoundStyleDefinition.getListViewSelectedItemBackgroundColor());
    }

    @Test
    public void copyAllAndPasteAppendTheItemsOfAnotherCollection() throws Exception {
        long jazz = playlist("Jazz", 1000, 0, "/m/j1.mp3", "/m/j2.mp3");
        long rock = playlist("Rock", 2000, 0, "/m/a.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        // Copies all items of the open collection, Rock, then opens Jazz at drawer row 3 and
        // pastes. The paste appends a.mp3 after Jazz's own two items.
        menu(activity, R.id.main_copy_all_to_clipboard);
        shadowOf(drawerList(activity)).performItemClick(3);
        idle();
        menu(activity, R.id.main_paste_from_clipboard);
        assertEquals(java.util.Arrays.asList("/m/j1.mp3", "/m/j2.mp3", "/m/a.mp3"), paths(jazz));
        assertEquals(3, playlistView(activity).getCount());
    }

    @Test
    public void anUncaughtExceptionIsLoggedAndStillReachesTheDefaultHandler() throws Exception {
        // The recording handler becomes the default before the start. Whatever handler is default
        // after the start is then called, and the same exception must arrive here while its
        // message lands in UncaughtException.log.
        final AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.set(e);
            }
        });
        try {
            BrightSoundMainActivity activity = startMainActivity();
            RuntimeException crash = new RuntimeException("crash for the log");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Identity rather than equality shows that the exception object itself was passed on.
            assertTrue(passedOn.get() == crash);
            File log = new File(BrightSoundUtil.getApplicationDir(activity), "UncaughtException.log");
            assertTrue(new String(EasyFile.readFile(log)).contains("crash for the log"));
        } finally {
            // Restores the previous default, so later tests run with their usual handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
