/*
 * Drives the new-collection dialogs against the local SFTP and SMB test servers from
 * NetworkServers. It reuses NewCollectionTest's static dialog helpers, plus an instance of it for
 * opening collections and cleanup. Network work runs off the main thread, so tested(), open() and
 * the buffering loops call PlaybackTestSupport.settle() up to 100 times until the awaited dialog,
 * listing, toast or read count changes. They then continue either way and leave any failure to the
 * assertion. songs() places the same files under the server root used by both protocols, and the
 * buffering tests compare the buffered copies byte for byte with them.
 */
package de.renlezo.brightsound.ui;

import static de.renlezo.brightsound.AppTestData.*;
import static de.renlezo.brightsound.NetworkServers.*;
import static de.renlezo.brightsound.ui.NewCollectionTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.NetworkServers;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.SFTPAccessTest;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.NetworkConnection;
import de.renlezo.brightsound.bl.SFTPVirtualFile;
import de.renlezo.brightsound.bl.bufferedmedia.BufferedFilesManager;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.brightsound.service.PlaybackTestSupport;
import de.renlezo.generalclasses.android.bl.VirtualFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Network collections against the local SFTP and SMB servers: connections, browsing, and the
 * buffered playback of their titles.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCollectionTest {

    /**
     * Used for its instance steps, opened() and tearDown(); its static helpers are imported
     * separately.
     */
    private final NewCollectionTest collections = new NewCollectionTest();
    private final PlaybackTestSupport player = new PlaybackTestSupport();
    /**
     * Every data source handed to the media player, in order, recorded by the media-info provider
     * one test installs.
     */
    private final List<DataSource> played = new ArrayList<>();

    @After
    public void tearDown() {
        // The read delay is a static server setting, so it is reset here; otherwise later tests
        // would run slowed.
        NetworkServers.sftpReadDelayMillis = 0;
        player.destroy();
        collections.tearDown();
    }

    private static Dialog editDialog() {
        // Returns the last shown dialog that is still showing and has a server field. If there is
        // none it returns null, and the callers then throw.
        Dialog result = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.network_connection_dialog_server_edit_text) != null) {
                result = dialog;
            }
        }
        return result;
    }

    private static void fill(String name, String port, String password) {
        Dialog dialog = editDialog();
        ((EditText) dialog.findViewById(R.id.network_connection_dialog_connection_name_edit_text)).setText(name);
        ((EditText) dialog.findViewById(R.id.network_connection_dialog_server_edit_text)).setText(HOST);
        ((EditText) dialog.findViewById(R.id.network_connection_dialog_port_edit_text)).setText(port);
        ((EditText) dialog.findViewById(R.id.network_connection_dialog_user_edit_text)).setText(USER);
        ((EditText) dialog.findViewById(R.id.network_connection_dialog_password_edit_text)).setText(password);
    }

    /**
     * Taps the edit dialog's button and waits for the message that follows a connection test.
     */
    private static AlertDialog tested() {
        return tested(R.id.network_connection_dialog_test_connection_button);
    }

    private static AlertDialog tested(int buttonID) {
        // Remembers the current top dialog so the loop can tell when the connection test has shown
        // a new one.
        AlertDialog before = dialog();
        editDialog().findViewById(buttonID).performClick();
        // If no new dialog appears within 100 polls, the old one is returned and the caller's
        // assertion fails.
        for (int i = 0; i < 100 && dialog() == before; i++) {
            PlaybackTestSupport.settle();
        }
        return dialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void longPick(String entry) {
        ListView list = list(dialog());
        int position = position(list, entry);
        // The long-click listener is called directly with no item view, passing the entry's
        // position as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /**
     * Opens the folder entry and waits for its listing.
     */
    private static void open(String entry) {
        // Snapshot of the listing, compared after each settle to notice when the folder's contents
        // have arrived.
        List<String> before = entries();
        pick(entry);
        for (int i = 0; i < 100 && entries().equals(before); i++) {
            PlaybackTestSupport.settle();
        }
    }

    private static List<String> entries() {
        ListView list = list(dialog());
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are compared in their string form as the list shows them, e.g. "[ ] Rock/".
            result.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return result;
    }

    private static void songs() throws Exception {
        // Two titles in a subfolder, a non-audio file and one title beside the folder; cover.jpg
        // must not end up in the collection.
        file("Music/Rock/a.mp3", 30000);
        file("Music/Rock/b.mp3", 30000);
        file("Music/Rock/cover.jpg", 100);
        file("Music/single.mp3", 30000);
    }

    /**
     * In the browsed Music folder, the Rock folder and single.mp3 make the collection of the label,
     * which opens with the three titles under base.
     */
    private void pickRockAndSingle(BrightSoundMainActivity activity, String label, String base) throws Exception {
        // A long press marks the folder itself for the collection, since a plain tap on a folder
        // opens it (see open()); the file is marked by a tap.
        longPick("[ ] Rock/");
        pick("[ ] single.mp3");
        check();
        name(label);
        assertEquals(label, collections.opened(activity));
        // The folder's titles come first in name order, and cover.jpg is left out.
        assertEquals(Arrays.asList(base + "Rock/a.mp3", base + "Rock/b.mp3", base + "single.mp3"), paths(da().getIDOfAudioCollectionLabel(label)));
    }

    private static List<String> connectionNames() throws Exception {
        List<String> result = new ArrayList<>();
        for (NetworkConnection connection : da().getAllNetworkConnections(null)) {
            result.add(connection.getName());
        }
        return result;
    }

    @Test
    public void anSftpConnectionIsTestedSavedBrowsedEditedAndDeleted() throws Exception {
        String port = "" + sftpPort();
        songs();
        BrightSoundMainActivity activity = startMainActivity();
        pick("Network");
        pick("SFTP");
        // a new connection has nothing to delete, and only SMB servers can be browsed
        assertEquals(View.GONE, editDialog().findViewById(R.id.network_connection_dialog_delete_connection_button).getVisibility());
        // Browsing for servers is tried with SFTP selected and must produce an error toast, which
        // is awaited by polling.
        editDialog().findViewById(R.id.browse_available_servers_button).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            PlaybackTestSupport.settle();
        }
        assertEquals("Error: Unexpected type: SFTP", ShadowToast.getTextOfLatestToast());
        // A wrong password must fail, with the server and the port named in the message.
        fill("Home", port, "wrong");
        AlertDialog failed = tested();
        assertEquals("Could not connect", title(failed));
        assertTrue(message(failed).startsWith("Could not connect to server '127.0.0.1' on port " + port));
        fill("Home", port, PASSWORD);
        assertEquals("The connection is working", message(tested()));

        // Saving stores the connection and immediately opens the browse dialog on it.
        editDialog().findViewById(R.id.network_connection_dialog_ok_connection_button).performClick();
        assertEquals(Arrays.asList("Home"), connectionNames());
        assertEquals("Select Files / Directories", title(awaitDialog("Select Files / Directories")));
        open("[ ] Music/");
        // Inside Music the parent entry comes first, then the folder, then the file.
        assertEquals(Arrays.asList("..", "[ ] Rock/", "[ ] single.mp3"), entries());
        pickRockAndSingle(activity, "Remote", "sftp://127.0.0.1:" + port + "/Music/");

        // a long press edits the saved connection, a tap browses it
        activity.newAudioCollectionActivityActionPerformed();
        pick("Network");
        longPick("Home");
        // The edit dialog is filled from the stored connection, shown here by its port.
        assertEquals(port, ((EditText) editDialog().findViewById(R.id.network_connection_dialog_port_edit_text)).getText().toString());
        fill("Server", port, PASSWORD);
        editDialog().findViewById(R.id.network_connection_dialog_ok_connection_button).performClick();
        // Saving under a new name replaces the entry rather than adding a second one.
        assertEquals(Arrays.asList("Server"), connectionNames());
        awaitDialog("Select Files / Directories").dismiss();

        activity.newAudioCollectionActivityActionPerformed();
        pick("Network");
        longPick("Server");
        Dialog edit = editDialog();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.network_connection_dialog_delete_connection_button).getVisibility());
        edit.findViewById(R.id.network_connection_dialog_delete_connection_button).performClick();
        idle();
        // Confirms the deletion in the follow-up dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(connectionNames().isEmpty());

        // a folder whose listing failed once is listed again
        VirtualFile rock = new SFTPVirtualFile(HOST, sftpPort(), new android.util.Pair<>(USER, PASSWORD)).getChild("Music").getChild("Rock");
        File rockFolder = new File(root(), "Music/Rock");
        File moved = new File(root(), "Rock.moved");
        // Moving the folder away on the server side makes the first listing throw.
        assertTrue(rockFolder.renameTo(moved));
        try {
            rock.getChildren();
            fail();
        } catch (Exception expected) {
        }
        assertTrue(moved.renameTo(rockFolder));
        // With the folder back, the same object lists its three files, so the failed listing was
        // not kept.
        assertEquals(3, rock.getChildren().size());
    }

    @Test
    public void anSmbConnectionIsTestedAndItsShareBrowsed() throws Exception {
        startSmb();
        songs();
        BrightSoundMainActivity activity = startMainActivity();
        pick("Network");
        pick("SMB (Microsoft Windows Server)");
        // SMB hides the port field. fill() still sets it, and nothing below checks that value.
        assertEquals(View.GONE, editDialog().findViewById(R.id.network_connection_dialog_port_edit_text).getVisibility());
        fill("Office", "22", "wrong");
        AlertDialog failed = tested();
        assertEquals("Could not connect", title(failed));
        assertTrue(message(failed).startsWith("Could not connect to host '127.0.0.1' with username '" + USER + "'"));
        fill("Office", "22", PASSWORD);
        // the local smbd is the master browser (pom: jcifs.smb.client.domain); without nmbd, which
        // needs a non-loopback interface, it knows no workgroup
        assertEquals("No servers found in current network", message(tested(R.id.browse_available_servers_button)));
        assertEquals("The connection is working", message(tested()));

        editDialog().findViewById(R.id.network_connection_dialog_ok_connection_button).performClick();
        awaitDialog("Select Files / Directories");
        // The server lists its IPC$ share before the test share.
        assertEquals(Arrays.asList("[ ] IPC$/", "[ ] " + SMB_SHARE + "/"), entries());
        open("[ ] " + SMB_SHARE + "/");
        open("[ ] Music/");
        // SMB URIs carry no port, unlike the SFTP ones.
        pickRockAndSingle(activity, "Share", "smb://127.0.0.1/" + SMB_SHARE + "/Music/");
    }

    private static void connection(NetworkConnection.NetworkConnectionType type, int port) throws Exception {
        // Each connection is named after its type.
        da().addNetworkConnection(networkConnection("" + type, type, port, USER, PASSWORD));
    }

    private static Map<Uri, Uri> buffered() throws Exception {
        // Which network URIs currently have a local buffered copy, keyed by the network URI.
        return new BufferedFilesManager().determineBufferedUris();
    }

    @Test
    public void theTitlesAreBufferedAndTheBufferedCopyIsPlayed() throws Exception {
        String sftp = "sftp://127.0.0.1:" + sftpPort() + "/Music/";
        String smb = "smb://127.0.0.1/" + SMB_SHARE + "/Music/";
        startSmb();
        songs();
        connection(NetworkConnection.NetworkConnectionType.SFTP, sftpPort());
        connection(NetworkConnection.NetworkConnectionType.SMB, 0);
        // Records every source the player opens, and each one reports 60 seconds so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // The titles mix both protocols, so buffering goes through both saved connections.
        playlist("Remote", 2000, 0, sftp + "Rock/a.mp3", smb + "Rock/b.mp3", sftp + "single.mp3");
        player.send(BrightSoundService.ACTION_PLAY);
        // Polls until all three titles are buffered or the attempts run out.
        for (int i = 0; i < 100 && buffered().size() < 3; i++) {
            PlaybackTestSupport.settle();
        }
        Map<Uri, Uri> buffered = buffered();
        // The latest toast is the failure message, which explains a missing buffer.
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), 3, buffered.size());
        String[] sources = {"Music/Rock/a.mp3", "Music/Rock/b.mp3", "Music/single.mp3"};
        String[] uris = {sftp + "Rock/a.mp3", smb + "Rock/b.mp3", sftp + "single.mp3"};
        for (int i = 0; i < 3; i++) {
            assertTrue(Arrays.equals(Files.readAllBytes(new File(root(), sources[i]).toPath()),
                    Files.readAllBytes(new File(buffered.get(Uri.parse(uris[i])).getPath()).toPath())));
        }
        assertTrue(player.playing());
        // The player was last given the local copy of the first title, not its network URI.
        assertEquals(DataSource.toDataSource(app(), buffered.get(Uri.parse(uris[0]))), played.get(played.size() - 1));
    }

    @Test
    public void theBufferBarShowsTheBufferingAndCancelsIt() throws Exception {
        String uri = "sftp://127.0.0.1:" + sftpPort() + "/Big/big.mp3";
        // A 4,000,000-byte file with a 30 ms delay per read keeps buffering running long enough to
        // see the bar and cancel it.
        file("Big/big.mp3", 4_000_000);
        NetworkServers.sftpReadDelayMillis = 30;
        connection(NetworkConnection.NetworkConnectionType.SFTP, sftpPort());
        playlist("Big", 2000, 0, uri);
        BrightSoundMainActivity activity = startMainActivity();
        player.deliverStartedServices();
        player.send(BrightSoundService.ACTION_PLAY);
        // Waits for five more server reads, so buffering has started before the status is
        // requested.
        int reads = sftpReads.get();
        for (int i = 0; i < 100 && sftpReads.get() < reads + 5; i++) {
            PlaybackTestSupport.settle();
        }
        // Asks the service for a status update so the main screen shows the buffer bar.
        player.send(BrightSoundService.ACTION_REQUEST_UPDATE_STATUS);
        idle();
        View bar = activity.findViewById(R.id.main_activity_bufferbar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        click(bar, R.id.main_activity_bufferring_cancel_button);
        player.deliverStartedServices();
        // One settle lets the cancel take effect; the read count must then stay unchanged across
        // two more settles.
        PlaybackTestSupport.settle();
        reads = sftpReads.get();
        PlaybackTestSupport.settle();
        PlaybackTestSupport.settle();
        assertEquals(reads, sftpReads.get());
        // A cancelled download leaves no buffered copy, and playback does not start.
        assertFalse(buffered().containsKey(Uri.parse(uri)));
        assertFalse(player.playing());
    }

    @Test
    public void theSftpCommandLineCheckDownloadsFromTheServerThatTheSettingNames() throws Exception {
        // System properties point the command-line check at the local server.
        System.setProperty("sftpAccessTest.host", HOST);
        System.setProperty("sftpAccessTest.port", "" + sftpPort());
        // The remote file is created at REMOTE_FILE without its first character, relative to the
        // server root.
        File remote = file(SFTPAccessTest.REMOTE_FILE.substring(1), 50000);
        // The command-line check is expected to write to this fixed local path, which is deleted
        // afterwards even when the check fails.
        File target = new File("C:\\DA1D\\test.mp3");
        try {
            SFTPAccessTest.main(new String[0]);
            assertTrue(Arrays.equals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(target.toPath())));
        } finally {
            target.delete();
        }
    }
}
