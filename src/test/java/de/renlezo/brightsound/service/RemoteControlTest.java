/*
 * Drives the remote control end to end under Robolectric. The main menu toggles
 * RemoteReceiverService, and deliver() hands every started service intent either to that service
 * or to the PlaybackTestSupport player. send() talks to the listening socket: a four-byte length
 * prefix goes out and an eight-byte length prefix comes back. Each reply is read before deliver()
 * runs, so intents started by a command reach the player before the next assertion. The socket is
 * opened on the first send and reused; tearDown closes it, then destroys the receiver and the
 * player.
 */
package de.renlezo.brightsound.service;

import static de.renlezo.brightsound.AppTestData.*;
import static de.renlezo.brightsound.service.PlaybackTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundSharedData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The remote control from the main menu; the test is the client on this machine, speaking
 * RemoteReceiver's framing.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /**
     * Fixed port the test connects to and expects in both the dialog message and the notification
     * text. The last step also binds it briefly to show that it was released.
     */
    private static final int PORT = 63636;
    private final PlaybackTestSupport player = new PlaybackTestSupport();
    /**
     * Null while the receiver is not running. deliver() builds it on the first matching intent and
     * sets it back to null once the service stops itself.
     */
    private ServiceController<RemoteReceiverService> remote;
    /**
     * Connection shared by all send() calls; null means the next send connects again.
     */
    private Socket socket;

    @After
    public void tearDown() throws Exception {
        // The client socket closes before the receiver and the player are destroyed, and each step
        // is skipped when its object was never created.
        if (socket != null) socket.close();
        if (remote != null) remote.destroy();
        player.destroy();
    }

    /**
     * Hands the started service intents to their services, as Android would.
     */
    private void deliver() {
        // Drains the queue of started intents until it returns null, so intents started while one
        // is being handled are delivered in the same call.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // An intent without a component is not treated as the receiver's and goes to the
            // player.
            if (RemoteReceiverService.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                if (remote == null) {
                    remote = Robolectric.buildService(RemoteReceiverService.class, intent).create();
                } else {
                    // A running receiver gets the new intent instead of a second instance, the way
                    // a started service is reused.
                    remote.withIntent(intent);
                }
                remote.startCommand(0, 1);
                // When a command makes the service stop itself, such as the menu turning it off,
                // the controller is ended so the next toggle builds a fresh service.
                if (shadowOf(remote.get()).isStoppedBySelf()) {
                    remote.destroy();
                    remote = null;
                }
            } else {
                player.send(intent);
            }
        }
        // Runs the main looper so work posted by the services is finished before the caller
        // asserts.
        idle();
    }

    private String send(String command) throws Exception {
        if (socket == null) {
            // Up to 100 attempts 50 ms apart (about five seconds) wait for the server to start
            // listening. If all of them fail, socket stays null and the write below throws.
            for (int i = 0; i < 100 && socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", PORT);
                } catch (java.net.ConnectException e) {
                    Thread.sleep(50);
                }
            }
        }
        // The length prefix is the UTF-8 byte count, not the character count, so non-ASCII
        // commands are framed correctly.
        byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reply length arrives as a long and is cast to int for the buffer; readFully blocks
        // until that many bytes have arrived.
        byte[] reply = new byte[(int) in.readLong()];
        in.readFully(reply);
        // Delivery happens after the reply, so intents the command started, such as play or next,
        // reach the player before the caller asserts.
        deliver();
        return new String(reply, StandardCharsets.UTF_8);
    }

    private void toggleFromTheMenu(BrightSoundMainActivity activity) {
        // The same menu item both enables and disables the receiver; deliver() then starts or
        // stops the service.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_remote_control));
        deliver();
    }

    @Test
    public void eachCommandAnswersAndActsAndTheServerStopsAndStartsAgain() throws Exception {
        // Three 60-second titles. The returned id is used to read the current index and the paths.
        long rock = playlist("Rock", 2000, 0, titles(60, 60, 60));
        BrightSoundMainActivity activity = startMainActivity();
        // Delivers the intents the main activity started at launch, before the menu is used.
        deliver();
        toggleFromTheMenu(activity);
        assertEquals("Remote Control Enabled", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Port: " + PORT));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification is looked up under id 3, and its text must end with the port.
        assertTrue(String.valueOf(shadowOf(notifications).getNotification(3).extras.get("android.text")).endsWith("port: " + PORT));

        assertEquals("OK.", send("v001:testConnection"));
        assertEquals("OK.1", send("v001:getVersion"));
        // two commands sent before either answer is read are answered each in turn
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        for (String command : new String[]{"v001:testConnection", "v001:getVersion"}) {
            // command.length() equals the byte count only because these commands are ASCII, which
            // writeBytes also assumes.
            out.writeInt(command.length());
            out.writeBytes(command);
        }
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Both requests are written before either reply is read, so the replies must come back in
        // request order on one connection.
        for (String answer : new String[]{"OK.", "OK.1"}) {
            byte[] reply = new byte[(int) in.readLong()];
            in.readFully(reply);
            assertEquals(answer, new String(reply, StandardCharsets.UTF_8));
        }
        assertEquals("OK.", send("v001:play"));
        assertTrue(player.playing());
        assertEquals("OK.", send("v001:next"));
        assertEquals(1, player.currentIndex(rock));
        assertEquals("OK.1", send("v001:getCurrentPlaylistItemIndex"));
        assertEquals("OK.", send("v001:previous"));
        assertEquals(0, player.currentIndex(rock));
        assertEquals("OK.", send("v001:playItemWithIndex|2"));
        assertEquals(2, player.currentIndex(rock));
        assertTrue(send("v001:getTitleInfo").contains("title=\"title2.mp3\""));
        assertEquals("OK.", send("v001:pause"));
        assertTrue(!player.playing());

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 5 so that each volume command shows up as a step of exactly one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertEquals("OK.", send("v001:volumeUp"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("OK.", send("v001:volumeDown"));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Removing index 0 of three titles leaves two, and title0.mp3 must vanish from the
        // returned playlist.
        assertEquals("OK.", send("v001:removePlaylistItem|0"));
        assertEquals(2, paths(rock).size());
        // Advances playback so the main activity's list reflects the shortened playlist.
        PlaybackTestSupport.play(2);
        assertEquals(2, ((ListView) activity.findViewById(R.id.main_activity_main_list_view)).getCount());
        String playlist = send("v001:getPlaylist");
        assertTrue(playlist, playlist.startsWith("OK.") && playlist.contains("title1.mp3") && !playlist.contains("title0.mp3"));
        // An unknown command still gets a framed reply, which echoes the command between > and <.
        assertEquals("Unknown command: >v001:dance<", send("v001:dance"));

        // The client is closed and cleared before disabling, so the next send() opens a new
        // connection.
        socket.close();
        socket = null;
        toggleFromTheMenu(activity);
        assertEquals("Remote Control Disabled", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(!BrightSoundSharedData.isRemoteReceiverActive());
        // The pause and the bind below check that disabling released the port; binding throws
        // while the port is still held.
        Thread.sleep(200);
        new ServerSocket(PORT).close();
        // Enabling again must start a listener on the same port.
        toggleFromTheMenu(activity);
        assertEquals("OK.", send("v001:testConnection"));
    }
}
