/*
 * Checks that BrightSoundDA keeps everything in main.db, so a fresh instance on the same context
 * reads it back. This covers collections of every type with their playlist items, options, the
 * exception log, the current equalizer preset and network connections. A third instance checks
 * that renames and deletes were written. The upgrade test builds a version 1 file by hand before
 * BrightSoundDA first opens it, so it needs main.db to be absent when it starts.
 */
package de.renlezo.brightsound.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.renlezo.brightsound.AppTestData;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.EqualizerPreset;
import de.renlezo.brightsound.bl.EqualizerPresetItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItems;
import de.renlezo.brightsound.bl.NetworkConnection;
import de.renlezo.brightsound.ui.BrightSoundStyleDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's data, written through BrightSoundDA, is read back by a new BrightSoundDA, which opens
 * main.db again.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightSoundDATest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets only path, artist and title; the item's other fields keep their defaults.
     */
    private static InternalPlaylistAudioItem item(String path, String artist, String title) {
        InternalPlaylistAudioItem item = new InternalPlaylistAudioItem();
        item.setPath(path);
        item.setArtistName(artist);
        item.setTitleName(title);
        return item;
    }

    @Test
    public void collectionsOfEachTypeAndTheirPlaylistsPersist() throws Exception {
        BrightSoundDA da = new BrightSoundDA(context);
        // One collection per type. Internal playlists are written together with their item list,
        // the other types as a collection row only.
        for (AudioCollection.Type type : AudioCollection.Type.values()) {
            AudioCollection collection = new AudioCollection();
            collection.setType(type);
            collection.setLabel("label " + type);
            collection.setPath("/music/" + type);
            collection.setArtistName("artist " + type);
            // Access times rise with the ordinal, so the type with the highest ordinal,
            // INTERNAL_PLAYLIST, has the newest access and is listed first.
            collection.setLastAccessTime(1000 + type.ordinal());
            collection.setCurrentIndex(2);
            collection.setCurrentPosInMillis(4711);
            // DIR is given a null duration, which must come back as null and not as 0.
            collection.setCurrentDurationInMillis(type == AudioCollection.Type.DIR ? null : 60000L);
            if (type == AudioCollection.Type.INTERNAL_PLAYLIST) {
                da.writeNewInternalAudioCollection(collection, new InternalPlaylistAudioItems(Arrays.asList(
                        item("/music/a.mp3", "A", "Alpha"), item("smb://host/b.ogg", null, "Beta"))));
            } else {
                da.writeNewAudioCollection(collection);
            }
        }

        BrightSoundDA reopened = new BrightSoundDA(context);
        List<AudioCollection> all = reopened.getAllAudioCollections();
        assertEquals(AudioCollection.Type.values().length, all.size());
        // newest access first
        assertEquals(AudioCollection.Type.INTERNAL_PLAYLIST, all.get(0).getType());
        for (AudioCollection collection : all) {
            AudioCollection.Type type = collection.getType();
            assertEquals("label " + type, collection.getLabel());
            assertEquals("/music/" + type, collection.getPath());
            assertEquals("artist " + type, collection.getArtistName());
            assertEquals(2, collection.getCurrentIndex());
            assertEquals(4711, collection.getCurrentPosInMillis());
            assertEquals(type == AudioCollection.Type.DIR ? null : (Long) 60000L, collection.getCurrentDurationInMillis());
            // Looking up a label gives the same id that the listed collection carries.
            assertEquals((Long) collection.getId(), reopened.getIDOfAudioCollectionLabel("label " + type));
        }
        long playlistID = reopened.getIDOfAudioCollectionLabel("label INTERNAL_PLAYLIST");
        List<InternalPlaylistAudioItem> items = reopened.getInternalPlaylistAudioItemsList(playlistID);
        assertEquals(2, items.size());
        assertEquals("/music/a.mp3", items.get(0).getPath());
        assertEquals("Alpha", items.get(0).getTitleName());
        assertEquals("smb://host/b.ogg", items.get(1).getPath());
        // A null artist is read back as null.
        assertNull(items.get(1).getArtistName());

        // The changes are checked through a new instance, so they must be in the database, not
        // only held in this one.
        reopened.updateAudioCollectionLabel(playlistID, "renamed");
        reopened.deleteAudioCollection(reopened.getIDOfAudioCollectionLabel("label DIR"));
        BrightSoundDA third = new BrightSoundDA(context);
        assertTrue(third.doesAudioCollectionLabelExist("renamed"));
        assertFalse(third.doesAudioCollectionLabelExist("label DIR"));
        assertEquals(AudioCollection.Type.values().length - 1, third.getAllAudioCollections().size());
    }

    @Test
    public void optionsErrorLogPresetsAndConnectionsPersist() throws Exception {
        BrightSoundDA da = new BrightSoundDA(context);
        // Each option setter writes at once; a reopened instance returns the same values.
        BrightSoundOptions.setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE, da);
        BrightSoundOptions.setTheme(da, BrightSoundStyleDefinition.Theme.RETRO);
        BrightSoundOptions.setCarMode(da, true);
        BrightSoundOptions.setSleepTime(da, 123456L, 60000L);
        BrightSoundOptions.setHistoryDir(da, new File("/history"));
        da.logException(new Exception("first failure"));
        // Two failures are logged, and the reopened log puts the second one first, newest first.
        da.logException(new IllegalStateException("second failure"));
        // Two band items are saved as the current preset, with id 0 and an empty name. The later
        // call with 0 and 230000 changes only the second item's level, to 42.
        List<EqualizerPresetItem> bands = new ArrayList<>(Arrays.asList(
                new EqualizerPresetItem(60000, (short) 300), new EqualizerPresetItem(230000, (short) -150)));
        da.setCurrentEqualizerPreset(new EqualizerPreset(0, "", bands));
        da.addNetworkConnection(AppTestData.networkConnection("nas", NetworkConnection.NetworkConnectionType.SFTP, 2222, "user", "secret"));

        BrightSoundDA reopened = new BrightSoundDA(context);
        assertEquals(BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE, BrightSoundOptions.getRepeatAndStopMode(reopened));
        assertEquals(BrightSoundStyleDefinition.Theme.RETRO, BrightSoundOptions.getTheme(reopened));
        assertTrue(BrightSoundOptions.getCarMode(reopened));
        assertEquals((Long) 123456L, BrightSoundOptions.getSleepAndRepeatTime(reopened).getFirst());
        assertEquals((Long) 60000L, BrightSoundOptions.getSleepAndRepeatTime(reopened).getSecond());
        assertEquals(new File("/history"), BrightSoundOptions.getHistoryDir(reopened));

        assertEquals(2, reopened.getLoggedExceptions().size());
        assertTrue(reopened.getLoggedExceptions().get(0).getException().contains("second failure"));

        EqualizerPreset preset = reopened.getCurrentEqualizerPreset();
        // Both items come back in the order they were written.
        assertEquals(2, preset.getItemsIncludingBalanceItem().size());
        assertEquals((Short) (short) -150, preset.getItemsIncludingBalanceItem().get(1).getBandLevel());
        reopened.changeEqualizerPresetBandLevel(0, 230000, (short) 42);
        assertEquals((Short) (short) 42, new BrightSoundDA(context).getCurrentEqualizerPreset().getItemsIncludingBalanceItem().get(1).getBandLevel());

        List<NetworkConnection> connections = reopened.getAllNetworkConnections(null);
        assertEquals(1, connections.size());
        assertEquals(NetworkConnection.NetworkConnectionType.SFTP, connections.get(0).getType());
        assertEquals(2222, connections.get(0).getPort());
        // The password is stored and read back as given.
        assertEquals("secret", connections.get(0).getPassword());
        assertTrue(reopened.doesNetworkConnectionNameExist("nas"));

        // the row is chosen by the id given, not by the object's own
        reopened.updateNetworkConnection(connections.get(0).getId(), AppTestData.networkConnection("nas", NetworkConnection.NetworkConnectionType.SFTP, 2022, "user", "secret"));
        assertEquals(2022, new BrightSoundDA(context).getAllNetworkConnections(null).get(0).getPort());
    }

    @Test
    public void aVersion1DatabaseIsUpgradedAndKeepsItsRows() throws Exception {
        // Builds, at the very path BrightSoundDA opens, a database that holds only the settings
        // table with one row and is marked as version 1.
        File file = context.getDatabasePath("main.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE SETTING_TBL (SETTING_NAME TEXT PRIMARY KEY, SETTING_VALUE TEXT)");
        old.execSQL("INSERT INTO SETTING_TBL VALUES ('old', 'kept')");
        old.setVersion(1);
        // an index under a table's name makes the migration fail: the database stays at version 1
        old.execSQL("CREATE INDEX NETWORK_CONNECTION_TBL ON SETTING_TBL (SETTING_VALUE)");
        old.close();
        // The first open must fail during migration. The file stays at version 1, so the next open
        // runs the upgrade again.
        try {
            new BrightSoundDA(context).getSettingValue("old");
            fail();
        } catch (Exception expected) {
        }
        old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(1, old.getVersion());
        // Once the clashing index is gone, the migration runs in full.
        old.execSQL("DROP INDEX NETWORK_CONNECTION_TBL");
        old.close();

        BrightSoundDA da = new BrightSoundDA(context);
        // The old setting survives. The tables added by the upgrade start empty, and there is no
        // current preset.
        assertEquals("kept", da.getSettingValue("old"));
        assertTrue(da.getAllAudioCollections().isEmpty());
        assertTrue(da.getAllNetworkConnections(null).isEmpty());
        assertNull(da.getCurrentEqualizerPreset());
    }
}
