/*
 * Helpers that build test state and drive the app under Robolectric. They write playlists straight
 * into the database, create tagged audio files, start the main activity after clearing static
 * player state, and drain the main looper and the queue of started services. Tests usually seed
 * data first, then call startMainActivity, then act through click or menu calls. Those calls end
 * with idle, so posted work has run before the assertions.
 */
package de.renlezo.brightsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItems;
import de.renlezo.brightsound.bl.NetworkConnection;
import de.renlezo.brightsound.db.BrightSoundDA;

import de.renlezo.brightsound.stubs.MediaStoreStub;
import de.renlezo.generalclasses.bl.EasyFile;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

/**
 * Data and steps that the app's tests share: collections in the database, the main activity as
 * the app starts it, and the service intents that it sent.
 */
public class AppTestData {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call builds a new data access object on the application; none is kept between calls.
     */
    public static BrightSoundDA da() throws Exception {
        return new BrightSoundDA(app());
    }

    /**
     * An internal playlist whose items are titled after their paths' names.
     */
    public static long playlist(String label, long lastAccess, int currentIndex, String... paths) throws Exception {
        // Items are written in the order of paths. Each title is the text after the last slash, so
        // "/m/a.mp3" gives "a.mp3". A path without a slash stays whole, because lastIndexOf yields
        // -1 and substring starts at 0.
        List<InternalPlaylistAudioItem> items = new ArrayList<>();
        for (String path : paths) {
            InternalPlaylistAudioItem item = new InternalPlaylistAudioItem();
            item.setPath(path);
            item.setTitleName(path.substring(path.lastIndexOf('/') + 1));
            item.setArtistName("Artist");
            items.add(item);
        }
        InternalPlaylistAudioItems playlist = new InternalPlaylistAudioItems(items);
        AudioCollection collection = playlist.createNewAudioCollection(label);
        collection.setLastAccessTime(lastAccess);
        collection.setCurrentIndex(currentIndex);
        // The current item's path, artist and title are copied onto the collection, so
        // currentIndex must lie within paths or items.get throws; index 1 of two paths marks the
        // second.
        collection.setCurrentPath(items.get(currentIndex).getPath());
        collection.setCurrentArtistName(items.get(currentIndex).getArtistName());
        collection.setCurrentTitleName(items.get(currentIndex).getTitleName());
        // Returns the ID that the data access assigns to the new collection.
        return da().writeNewInternalAudioCollection(collection, playlist);
    }

    /**
     * A network connection to this machine, as the connection dialog stores it.
     */
    public static NetworkConnection networkConnection(String name, NetworkConnection.NetworkConnectionType type, int port, String username, String password) {
        NetworkConnection connection = new NetworkConnection();
        connection.setName(name);
        connection.setType(type);
        // The loopback address points the connection at the machine running the test.
        connection.setServerName("127.0.0.1");
        connection.setPort(port);
        connection.setUsername(username);
        connection.setPassword(password);
        return connection;
    }

    public static List<String> paths(long audioCollectionID) throws Exception {
        List<String> result = new ArrayList<>();
        // Paths come back in the order in which the data access lists the collection's items,
        // which the tests treat as the playlist order.
        for (InternalPlaylistAudioItem item : da().getInternalPlaylistAudioItemsList(audioCollectionID)) {
            result.add(item.getPath());
        }
        return result;
    }

    /**
     * Forgets the player's state that an earlier test left in the static shared data.
     */
    public static void resetSharedData() {
        // Clears the current collection and index, the playing flag, any pending list update, and
        // the position and duration, and counts the song as buffered; the casts give null the Long
        // parameter type.
        BrightSoundSharedData.setCurrentAudioCollectionID(null);
        BrightSoundSharedData.setCurrentPlaylistItemIndex(null);
        BrightSoundSharedData.setPlayerPlaying(false);
        BrightSoundSharedData.setActivityAudioCollectionUpdateNeeded(false);
        BrightSoundSharedData.setCurrentPosInMillis((Long) null);
        BrightSoundSharedData.setCurrentDurationInMillis((Long) null);
        BrightSoundSharedData.setCurrentSongBuffered(true);
        // Releases the speech helper reached through the activity class's static getter, so no
        // test begins with one left by an earlier activity.
        BrightSoundMainActivity.getSpeakUtil().release();
    }

    /**
     * A short WAV file with the given tags in the device's music folder, where the stand-in media
     * library finds it.
     */
    public static File song(String relativePath, String artist, String album, String title, int track) throws Exception {
        // The parent folders are made first, since relativePath may name subfolders.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), relativePath);
        file.getParentFile().mkdirs();
        int samples = 8000;
        // A standard 44-byte WAV header followed by 8000 data bytes left at zero. The header
        // describes 8-bit mono PCM at 8000 samples per second, so the file lasts one second. The
        // RIFF size 36 + samples counts everything after that field.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        // The file must exist as readable audio before jaudiotagger opens it and adds a tag.
        EasyFile.writeFile(file.getAbsolutePath(), wav.array());
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.TITLE, title);
        // The track number is stored as text.
        tag.setField(FieldKey.TRACK, "" + track);
        // commit writes the tag into the file on disk.
        audioFile.commit();
        return file;
    }

    public static BrightSoundMainActivity startMainActivity() {
        // Static player state is cleared first, so the new activity does not pick up an earlier
        // test's collection or playback.
        resetSharedData();
        // Storage counts as mounted, and the media provider stub is registered under the authority
        // "media", before the activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted to the main looper.
        BrightSoundMainActivity activity = Robolectric.buildActivity(BrightSoundMainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Runs every task queued on the main looper, which Robolectric otherwise holds back;
        // handlers and posted runnables finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The actions of the services that were started since the last call, oldest first.
     */
    public static List<String> startedServiceActions() {
        List<String> result = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains the queue. A
        // later call sees only services started after this one, and an empty queue gives an empty
        // list.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            result.add(intent.getAction());
        }
        return result;
    }

    /**
     * The service intent started last; the ones before it are dropped.
     */
    public static Intent lastStartedService() {
        Intent last = null;
        // Returns null when no service was started since the last drain.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            last = intent;
        }
        return last;
    }

    public static void click(View root, int viewID) {
        // findViewById yields null for an ID not under root, and performClick then throws.
        View view = root.findViewById(viewID);
        view.performClick();
        idle();
    }

    /**
     * Lays the view out at a phone's size, so that lists make their rows.
     */
    public static void layout(View view) {
        // Measures with exact specs of 1080 by 1920 pixels and lays the view out at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth first, the view itself before its children and earlier children before
        // later ones. It returns the first view of the type, or null if none matches; a dialog's
        // decor view yields its first EditText.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
