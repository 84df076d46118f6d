/*
 * Drives the main activity's export and import through its menus and checks the database more than
 * the screen. One test writes every kind of data, exports it, deletes the database and imports it
 * into a fresh activity. It then feeds a damaged and an unrelated XML file and expects a refusal
 * that leaves the data intact. The other test exports collections as XSPF from the drawer and from
 * the main menu and imports one back through the new collection dialog. It also has a playlist
 * without tracks reported, and repeats the import in car mode.
 */
package de.renlezo.brightsound;

import static de.renlezo.brightsound.AppTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;

import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.EqualizerPreset;
import de.renlezo.brightsound.bl.EqualizerPresetItem;
import de.renlezo.brightsound.bl.NetworkConnection;
import de.renlezo.brightsound.service.PlaybackTestSupport;
import de.renlezo.brightsound.ui.NewCollectionTest;
import de.renlezo.generalclasses.bl.EasyFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * All data exported to a document and imported back, through the main menu and the document
 * pickers' results.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {

    /**
     * Chooses the menu item and answers the document picker that it starts with the file.
     */
    private static Intent pickDocument(BrightSoundMainActivity activity, int menuItemID, File file) {
        // The menu item starts a document picker for result. The intent is taken from the
        // activity's queue and answered with RESULT_OK and the file's URI as data, as a picker
        // would answer.
        activity.onOptionsItemSelected(new RoboMenuItem(menuItemID));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Settles four times, so the export or import started by the result has finished before
        // the caller asserts on the database or the toast.
        for (int i = 0; i < 4; i++) {
            PlaybackTestSupport.settle();
        }
        return picker;
    }

    @Test
    public void exportedDataIsImportedIntoAFreshDatabase() throws Exception {
        // Rock is accessed later than Jazz and has its second item current, so both the order and
        // the current index can be checked after the round trip.
        long rock = playlist("Rock", 2000, 1, "/m/a.mp3", "/m/b.mp3");
        playlist("Jazz", 1000, 0, "/m/j.mp3");
        BrightSoundOptions.setSpeakMode(da(), true);
        // Preset 3 with one band item at 60000 and level 300; the level is read back after the
        // import.
        da().setEqualizerPreset(new EqualizerPreset(3, "", Arrays.asList(new EqualizerPresetItem(60000, (short) 300))));
        da().addNetworkConnection(networkConnection("Home", NetworkConnection.NetworkConnectionType.SFTP, 2222, "me", "pw"));
        // The export target sits in the app's files folder, which the test reads directly.
        File file = new File(app().getFilesDir(), "export.xml");

        Intent picker = pickDocument(startMainActivity(), R.id.main_export, file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested document name carries the .xml ending.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).endsWith(".xml"));
        assertEquals("Export done", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // Deleting the database file leaves the next data access object with an empty database, as
        // the zero count confirms. Everything found afterwards therefore comes from the import.
        app().deleteDatabase("main.db");
        assertEquals(0, da().getAllAudioCollections().size());
        BrightSoundMainActivity fresh = startMainActivity();
        // Import uses the open document picker, where export used the create document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickDocument(fresh, R.id.main_import, file).getAction());
        assertEquals("The data import has finished successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("/m/a.mp3", "/m/b.mp3"), paths(da().getIDOfAudioCollectionLabel("Rock")));
        assertEquals(1, da().getAudioCollection(da().getIDOfAudioCollectionLabel("Rock")).getCurrentIndex());
        assertEquals(Arrays.asList("/m/j.mp3"), paths(da().getIDOfAudioCollectionLabel("Jazz")));
        assertTrue(BrightSoundOptions.getSpeakMode(da()));
        assertEquals((short) 300, (short) da().getEqualizerPreset(3).getItemsWithoutBalanceItem().get(0).getBandLevel());
        NetworkConnection imported = da().getAllNetworkConnections(null).get(0);
        // All fields of the connection are joined into one string, so one assert reports every
        // difference, the password included.
        assertEquals("Home 127.0.0.1 2222 me pw", imported.getName() + " " + imported.getServerName() + " " + imported.getPort() + " " + imported.getUsername() + " " + imported.getPassword());

        // a damaged and a foreign file are refused, and the data stays
        File damaged = new File(app().getFilesDir(), "damaged.xml");
        String exported = new String(EasyFile.readFile(file), "UTF-8");
        // Renaming only the opening tag leaves the closing </networkConnections> unmatched,
        // because "<networkConnections" does not occur in it. The file is then no longer
        // well-formed XML.
        EasyFile.writeStringToFile(damaged, exported.replace("<networkConnections", "<other"));
        File foreign = new File(app().getFilesDir(), "foreign.xml");
        // A well-formed XML file whose root is a playlist element rather than the export's root.
        EasyFile.writeStringToFile(foreign, "<?xml version=\"1.0\"?><playlist/>");
        for (File refused : new File[]{damaged, foreign}) {
            // Toasts are reset each round, so showedToast sees only the current import's message.
            ShadowToast.reset();
            pickDocument(startMainActivity(), R.id.main_import, refused);
            assertTrue(ShadowToast.showedToast("Error: Import data failed"));
            // After each refusal Rock still has its two paths and the count stays at two, so a
            // failed import changed nothing.
            assertEquals(Arrays.asList("/m/a.mp3", "/m/b.mp3"), paths(da().getIDOfAudioCollectionLabel("Rock")));
            assertEquals(2, da().getAllAudioCollections().size());
        }
    }

    private static void exportToTheStartFolder() {
        // Presses the positive button of the latest dialog, then waits for the dialog that reports
        // the export as done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Export to XSPF done", NewCollectionTest.title(NewCollectionTest.awaitDialog("Export to XSPF done")));
    }

    @Test
    public void anExportedXspfPlaylistImportsBackAndOneWithoutTracksIsReported() throws Exception {
        // Drawer rows are <New> and <Search>, then the collections by last access: Rock at 2 and
        // Jazz at 3. Position 3 below therefore exports Jazz.
        long rock = playlist("Rock", 2000, 1, "/m/a.mp3", "/m/b.mp3", "/m/c.mp3");
        long jazz = playlist("Jazz", 1000, 0, "/m/j.mp3");
        BrightSoundMainActivity activity = startMainActivity();
        File folder = Environment.getExternalStorageDirectory();

        // the drawer's item menu exports any collection, the main menu the open one
        MainScreenTest.drawerMenu(activity, R.id.navigation_drawer_context_menu_export_playlist, 3);
        exportToTheStartFolder();
        assertTrue(new File(folder, "Jazz.xspf").exists());
        // The main menu exports the open collection, Rock, which writes the Rock.xspf picked
        // below.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_export_playlist));
        idle();
        exportToTheStartFolder();

        activity.newAudioCollectionActivityActionPerformed();
        NewCollectionTest.pick("XSPF or M3U Playlist");
        NewCollectionTest.pick("Rock.xspf");
        assertEquals("Import XSPF done", NewCollectionTest.title(NewCollectionTest.awaitDialog("Import XSPF done")));
        // The newest collection by last access is the one just imported. It must differ from both
        // seeded collections and hold Rock's paths in order.
        long imported = da().getIDOfAudioCollectionLabel(da().getAudioCollectionLabelsOrderedByLastAccess().get(0));
        assertTrue(imported != rock && imported != jazz);
        assertEquals(paths(rock), paths(imported));
        // Rock's current index 1 survives the export and the import.
        assertEquals(1, da().getAudioCollection(imported).getCurrentIndex());

        // A valid XSPF document with a title and no trackList.
        EasyFile.writeStringToFile(new File(folder, "empty.xspf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>Empty</title></playlist>");
        activity.newAudioCollectionActivityActionPerformed();
        NewCollectionTest.pick("XSPF or M3U Playlist");
        NewCollectionTest.pick("empty.xspf");
        // Settles at most 100 times and stops as soon as the error toast has shown; the assert
        // after the loop fails if it never showed.
        for (int i = 0; i < 100 && !ShadowToast.showedToast("Error: Could not import playlist"); i++) {
            PlaybackTestSupport.settle();
        }
        assertTrue(ShadowToast.showedToast("Error: Could not import playlist"));
        // The count stays at Rock, Jazz and the first import, so the empty playlist added no
        // collection.
        assertEquals(3, da().getAllAudioCollections().size());

        // car mode has no drawer, and the imported playlist is opened all the same
        BrightSoundOptions.setCarMode(da(), true);
        BrightSoundMainActivity car = startMainActivity();
        car.newAudioCollectionActivityActionPerformed();
        NewCollectionTest.pick("XSPF or M3U Playlist");
        NewCollectionTest.pick("Rock.xspf");
        NewCollectionTest.awaitDialog("Import XSPF done");
        // idle lets the activity act on the finished import before its fragment is inspected.
        idle();
        long newest = da().getIDOfAudioCollectionLabel(da().getAudioCollectionLabelsOrderedByLastAccess().get(0));
        // The fragment in the container holds the newest collection's ID in its arguments under
        // "audioCollectionID", which shows that the import opened it.
        assertEquals(newest, car.getSupportFragmentManager().findFragmentById(R.id.container).getArguments().getLong("audioCollectionID"));
    }
}
