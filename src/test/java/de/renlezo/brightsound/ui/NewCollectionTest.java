/*
 * Drives the main activity's new-collection flow through its dialogs, the way a user would. A
 * source is picked in the newest alert dialog, entries are ticked and confirmed, and a name is
 * typed into the name dialog. The started-service intents are then delivered, so the activity
 * shows the opened collection. All the static helpers read Robolectric's record of shown dialogs,
 * so each call acts on whatever dialog is newest at that moment, and calls must follow the order
 * in which the app shows its dialogs. Songs, playlists and files are set up before
 * startMainActivity, and each test's player is destroyed after it.
 */
package de.renlezo.brightsound.ui;

import static de.renlezo.brightsound.AppTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.MediaStoreDA;
import de.renlezo.brightsound.service.PlaybackTestSupport;
import de.renlezo.generalclasses.bl.EasyFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sources of new audio collections, from the app's start, with the stand-in media library and
 * the real service answering the assert of a new collection.
 */
@RunWith(RobolectricTestRunner.class)
public class NewCollectionTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own PlaybackTestSupport and
     * releases it in tearDown.
     */
    private final PlaybackTestSupport player = new PlaybackTestSupport();

    @After
    public void tearDown() {
        // Runs after every test, a failing one too, so the service set up by one test is gone
        // before the next starts.
        player.destroy();
    }

    /**
     * Returns the alert dialog Robolectric saw last, whether or not it is still showing; every
     * helper that calls it acts on that one dialog.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into "null", so callers can compare with equals
        // without a null check.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * The dialog's list, once its entries are there (some are listed in the background).
     */
    static ListView list(AlertDialog dialog) {
        // Takes the first ListView found under the dialog's decor view.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // Settles up to 100 times while the list is empty, then returns it anyway, so a list that
        // never fills fails on the caller's assertion instead of hanging.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            PlaybackTestSupport.settle();
        }
        return list;
    }

    static int position(ListView list, String entry) {
        // Scans from 0 and compares each item's string form, so the entry must be present because
        // the loop has no upper bound; for items "Album", "Artist", "Title", asking for "Title"
        // gives 2.
        int position = 0;
        while (!entry.equals(String.valueOf(list.getItemAtPosition(position)))) position++;
        return position;
    }

    public static void pick(String entry) {
        // Always works on the newest dialog, so a pick that opens a further dialog makes the next
        // pick act on that one.
        ListView list = list(dialog());
        shadowOf(list).performItemClick(position(list, entry));
        idle();
    }

    /**
     * The dialog of that title, once the background work before it is done.
     */
    public static AlertDialog awaitDialog(String title) {
        // Waits up to 100 settle rounds for the newest dialog to carry this title; after that it
        // returns the newest dialog even if the title differs.
        for (int i = 0; i < 100 && !title.equals(title(dialog())); i++) {
            PlaybackTestSupport.settle();
        }
        return dialog();
    }

    static void check(String... entries) {
        // Keeps the dialog from before the picks, so the positive button pressed afterwards
        // belongs to this list dialog.
        AlertDialog dialog = dialog();
        for (String entry : entries) {
            // In a multi-choice list each pick toggles one entry, so naming an entry twice would
            // untick it again.
            pick(entry);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The name dialog, also when the version log of a first start stands above it.
     */
    static AlertDialog nameDialog() {
        AlertDialog result = null;
        // Shown dialogs come in the order they were shown and a later match overwrites an earlier
        // one, so the newest showing name dialog wins; null is returned when none is showing.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Matching by title skips a first-start dialog that may be shown after the name
            // dialog, which dialog() alone would return.
            if (dialog instanceof AlertDialog && dialog.isShowing() && "Audio Collection Name".equals(title((AlertDialog) dialog))) {
                result = (AlertDialog) dialog;
            }
        }
        return result;
    }

    static void name(String label) {
        AlertDialog dialog = nameDialog();
        // Replaces the suggested name with the label before confirming.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(label);
        // A refused name leaves the name dialog up with a new suggestion, as the third part of the
        // first test shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The service answers the assert of the new collection, and the activity opens it.
     */
    String opened(BrightSoundMainActivity activity) {
        // The collection is asserted to the service in the background, so that work has to settle
        // before the started intents exist to be delivered.
        PlaybackTestSupport.settle();
        player.deliverStartedServices();
        idle();
        // Reads the label the activity shows for the open collection after the service has
        // answered.
        return ((TextView) activity.findViewById(R.id.main_activity_audioCollectionLabel)).getText().toString();
    }

    private static List<String> titlesOf(String label) throws Exception {
        List<String> result = new ArrayList<>();
        // Looks up the collection's id by its label and lists the titles of its items in stored
        // order.
        for (de.renlezo.brightsound.bl.InternalPlaylistAudioItem item : da().getInternalPlaylistAudioItemsList(da().getIDOfAudioCollectionLabel(label))) {
            result.add(item.getTitleName());
        }
        return result;
    }

    @Test
    public void albumsTitlesAndArtistsOfTheMediaLibraryMakeCollections() throws Exception {
        // The last argument differs per song, here 2 for "We Will" and 1 for "Spread".
        song("Rock/a.wav", "Queen", "News", "We Will", 2);
        song("Rock/b.wav", "Queen", "News", "Spread", 1);
        song("Jazz/c.wav", "Miles", "Blue", "So What", 1);
        for (int i = 1; i <= 5; i++) {
            song("Five/" + i + ".wav", "Band", "Five", "Song " + i, i);
        }
        BrightSoundMainActivity activity = startMainActivity();
        // an album without stored artwork gives no cover art, not an error
        assertNull(MediaStoreDA.getAlbumArt(activity, "Queen", "We Will"));

        pick("Album");
        check("Queen - News");
        name("Queen - News");
        assertEquals("Queen - News", opened(activity));
        // Both Queen songs of the album are stored, with "Spread" first.
        assertEquals(Arrays.asList("Spread", "We Will"), titlesOf("Queen - News"));

        activity.newAudioCollectionActivityActionPerformed();
        pick("Artist");
        check("Queen", "Miles");
        // Two artists ticked give a suggested name starting with "Mix: ", read before name()
        // overwrites it.
        assertEquals("Mix: Miles, ...", find(nameDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        name("Mix");
        assertEquals("Mix", opened(activity));
        assertEquals(Arrays.asList("So What", "Spread", "We Will"), titlesOf("Mix"));

        activity.newAudioCollectionActivityActionPerformed();
        pick("Title");
        check("Miles - So What");
        // a name that is taken is refused and the next free one suggested
        name("Mix");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("There already is an Audio Collection with name 'Mix'"));
        // The field now holds the suggestion for this pick with " (2)" added, not the name typed.
        assertEquals("Miles - So What (2)", find(nameDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        name("So What");
        assertEquals("So What", opened(activity));
        assertEquals(Arrays.asList("So What"), titlesOf("So What"));

        activity.newAudioCollectionActivityActionPerformed();
        pick("Album with 5 titles or more");
        // Only "Five" has five titles; News has two and Blue one, so the filtered list holds a
        // single entry.
        assertEquals(1, list(dialog()).getCount());
        check("Band - Five (5 titles)");
        name("Five");
        assertEquals(Arrays.asList("Song 1", "Song 2", "Song 3", "Song 4", "Song 5"), titlesOf("Five"));
    }

    @Test
    public void playlistFilesMakeCollectionsAndAnEmptyOneIsReported() throws Exception {
        File a = song("a.wav", "Queen", "News", "We Will", 1);
        File b = song("b.wav", "Queen", "News", "Spread", 2);
        File root = Environment.getExternalStorageDirectory();
        // The m3u lists b before a, and the collection must keep that order rather than the order
        // the files were made in.
        EasyFile.writeStringToFile(new File(root, "list.m3u"), "#EXTM3U\n" + b.getAbsolutePath() + "\n" + a.getAbsolutePath() + "\n");
        // A playlist with only a comment line yields no tracks.
        EasyFile.writeStringToFile(new File(root, "empty.m3u"), "# nothing\n");
        EasyFile.writeStringToFile(new File(root, "party.xspf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><title>Party</title><trackList>"
                + "<track><creator>Queen</creator><title>We Will</title><location>" + a.getAbsolutePath() + "</location></track>"
                + "<track><location>" + b.getAbsolutePath() + "</location></track></trackList></playlist>");
        BrightSoundMainActivity activity = startMainActivity();

        pick("XSPF or M3U Playlist");
        pick("list.m3u");
        name("List");
        assertEquals("List", opened(activity));
        assertEquals(Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath()), paths(da().getIDOfAudioCollectionLabel("List")));

        activity.newAudioCollectionActivityActionPerformed();
        pick("XSPF or M3U Playlist");
        pick("empty.m3u");
        name("Empty");
        // An empty playlist ends in a dialog titled "Playlist empty", and no collection is stored
        // under the typed name.
        assertEquals("Playlist empty", title(dialog()));
        assertNull(da().getIDOfAudioCollectionLabel("Empty"));

        activity.newAudioCollectionActivityActionPerformed();
        pick("XSPF or M3U Playlist");
        // No name() call follows: the XSPF's own title "Party" becomes the collection's label, and
        // the tracks keep the file's order, a then b.
        pick("party.xspf");
        PlaybackTestSupport.settle();
        assertEquals("Party", ((TextView) activity.findViewById(R.id.main_activity_audioCollectionLabel)).getText().toString());
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), paths(da().getIDOfAudioCollectionLabel("Party")));
    }

    @Test
    public void addModeAppendsToTheOpenCollection() throws Exception {
        song("Jazz/c.wav", "Miles", "Blue", "So What", 1);
        playlist("Other", 1000, 0, "/m/o1.mp3", "/m/o2.mp3");
        long open = playlist("Open", 2000, 0, "/m/x.mp3");
        BrightSoundMainActivity activity = startMainActivity();

        // Add mode is reached through the menu item, and its picks append to the open collection
        // instead of asking for a name.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_add_audio_collection));
        idle();
        pick("Other Bright Sound Playlist");
        // The two paths of "Other" are appended after the one path of "Open".
        pick("Other");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_add_audio_collection));
        idle();
        pick("Artist");
        check("Miles");
        // titles of the media library are found by artist and title when they are played
        assertEquals(Arrays.asList("/m/x.mp3", "/m/o1.mp3", "/m/o2.mp3", null), paths(open));
        assertEquals("So What", da().getInternalPlaylistAudioItemsList(open).get(3).getTitleName());
        // The main list shows all four items of the open collection.
        assertEquals(4, ((ListView) activity.findViewById(R.id.main_activity_main_list_view)).getCount());
        // Still only "Other" and "Open" exist, so add mode made no new collection.
        assertEquals(2, da().getAllAudioCollections().size());
    }

    private static List<String> audioViewers(Uri uri) {
        List<String> result = new ArrayList<>();
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*"), 0)) {
            result.add(info.activityInfo.name);
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void filesFoldersAndPlaylistsOfOtherAppsAreOpened() throws Exception {
        File song = song("Rock/a.wav", "Queen", "News", "We Will", 1);
        // the manifest offers both activities for the file: URIs that they open, not for content: ones
        assertEquals(Arrays.asList(BrightSoundOpenDirActivity.class.getName(), BrightSoundOpenFileActivity.class.getName()), audioViewers(Uri.fromFile(song)));
        // A content: URI resolves to no activity at all.
        assertEquals(0, audioViewers(Uri.parse("content://media/external/audio/media/1")).size());
        File bpm = new File(Environment.getExternalStorageDirectory(), "bpm.m3u");
        EasyFile.writeStringToFile(bpm, song.getAbsolutePath() + "\n");
        playlist("Existing", 1000, 0, "/m/e.mp3");

        Robolectric.buildActivity(BrightSoundOpenFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).setup();
        BrightSoundMainActivity activity = startMainActivity();
        name("a.wav");
        assertEquals("a.wav", opened(activity));
        // The stored path is the file: URI string, not the plain absolute path.
        assertEquals(Arrays.asList(Uri.fromFile(song).toString()), paths(da().getIDOfAudioCollectionLabel("a.wav")));

        // the same file again: the collection is opened again
        Robolectric.buildActivity(BrightSoundOpenFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).setup();
        // No name() call this time: the existing collection for the same file is opened again
        // without asking for a name.
        activity = startMainActivity();
        assertEquals("a.wav", opened(activity));

        // The directory activity given the song's URI asks for a name; "Rock" is typed.
        Robolectric.buildActivity(BrightSoundOpenDirActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).setup();
        activity = startMainActivity();
        name("Rock");
        assertEquals("Rock", opened(activity));

        Robolectric.buildActivity(BrightSoundImportBPMPlaylistActivity.class,
                new Intent("de.renlezo.brightsound.ImportBPMPlaylistAction", Uri.fromFile(bpm))).setup();
        activity = startMainActivity();
        // The BPM import suggests "BPM Playlist" as the name.
        assertEquals("BPM Playlist", find(nameDialog().getWindow().getDecorView(), EditText.class).getText().toString());
        name("BPM Playlist");
        assertEquals("BPM Playlist", opened(activity));
        // The four are Existing, a.wav, Rock and BPM Playlist, so opening the same file twice made
        // only one collection.
        assertEquals(4, da().getAllAudioCollections().size());
    }
}
