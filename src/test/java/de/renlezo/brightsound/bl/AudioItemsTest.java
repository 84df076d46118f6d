/*
 * Checks, with real files in a JUnit temporary folder, how m3u playlists and folder trees become
 * ordered item paths, how names are normalized for matching, and how CommonAudioData records the
 * current and played items. touch() creates the files and their parent folders. The other tests
 * use only plain name strings or the Robolectric application context.
 */
package de.renlezo.brightsound.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import de.renlezo.commonaudiodata.AudioItem;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.android.bl.LocalVirtualFile;
import de.renlezo.generalclasses.android.bl.VirtualFile;
import de.renlezo.generalclasses.bl.EasyFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Playlist files, folders of music files, name normalizing and the played-item records.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioItemsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a single byte, because the tests look only at names and paths. Parent folders are
     * made as needed, so a name may include subfolders.
     */
    private File touch(File parent, String name) throws Exception {
        File file = new File(parent, name);
        file.getParentFile().mkdirs();
        EasyFile.writeFile(file.getAbsolutePath(), new byte[]{1});
        return file;
    }

    @Test
    public void m3uPlaylistResolvesRelativeAndAbsoluteLinesAndSkipsComments() throws Exception {
        File dir = tmp.newFolder("music");
        File m3u = new File(dir, "list.m3u");
        // Lines starting with # and the blank line are skipped, and surrounding spaces are
        // trimmed. The backslash counts as a folder separator, and relative lines resolve against
        // the playlist's folder, so three of the six lines remain.
        EasyFile.writeStringToFile(m3u, "#EXTM3U\n#EXTINF:123,Artist - Title\nsub\\a.mp3\n\n  /abs/b.ogg  \nc.flac\n");
        M3UPlaylistFileAudioCollection playlist = new M3UPlaylistFileAudioCollection(m3u);
        assertEquals(3, playlist.getSize());
        assertEquals(new File(dir, "sub/a.mp3").getAbsolutePath(), playlist.getPath(0));
        assertEquals("/abs/b.ogg", playlist.getPath(1));
        assertEquals(new File(dir, "c.flac").getAbsolutePath(), playlist.getPath(2));
        // An index past the end gives null, not an exception.
        assertNull(playlist.getPath(3));

        // The collection made from the playlist keeps the m3u file as its path and starts at its
        // first item.
        AudioCollection collection = playlist.createNewAudioCollection("list");
        assertEquals(AudioCollection.Type.PLAYLIST_FILE, collection.getType());
        assertEquals(m3u.getAbsolutePath(), collection.getPath());
        assertEquals(playlist.getPath(0), collection.getCurrentPath());
    }

    @Test
    public void dirAudioItemsTakeTheMusicFilesOfTheWholeTree() throws Exception {
        File dir = tmp.newFolder("tree");
        // Only music endings count, in any case: a.MP3 and cd2/b.ogg are kept. The jpg, the txt
        // and a folder whose name contains .mp3 are left out.
        File a = touch(dir, "a.MP3");
        touch(dir, "cover.jpg");
        File b = touch(dir, "cd2/b.ogg");
        touch(dir, "cd2/notes.txt");
        new File(dir, "empty.mp3.d").mkdirs();

        DirAudioItems items = new DirAudioItems(dir);
        assertEquals(2, items.getSize());
        assertEquals(a.getAbsolutePath(), items.getPath(0));
        assertEquals(b.getAbsolutePath(), items.getPath(1));
        assertEquals(Uri.fromFile(b), items.getUri(null, 1));
        // A missing folder gives no items rather than an error.
        assertEquals(0, new DirAudioItems(new File(dir, "missing")).getSize());

        LocalVirtualFile root = new LocalVirtualFile(dir);
        List<String> names = new ArrayList<>();
        for (VirtualFile child : root.getAllSubFilesAndDirs()) {
            names.add(child.getName() + (child.isDirectory() ? "/" : ""));
        }
        // The walk lists a folder's entries in name order, each subfolder followed at once by its
        // own entries; folders are included and get the slash added here.
        assertEquals(Arrays.asList("a.MP3", "cd2/", "b.ogg", "notes.txt", "cover.jpg", "empty.mp3.d/"), names);
        // The parent of a child compares equal to the root it came from.
        assertEquals(0, root.compareTo(root.getChild("cd2").getParent()));
    }

    @Test
    public void namesAreNormalizedForComparison() {
        // Normalizing upper-cases the name, drops a leading "The" or a trailing ", The", and
        // treats "and" and "&" alike. A name that is only "the the" keeps both words, and null
        // gives a single space.
        assertEquals("BEATLES", NameNormalizer.normalizeName("The Beatles"));
        assertEquals("BEATLES", NameNormalizer.normalizeName("Beatles, The"));
        assertEquals(NameNormalizer.normalizeName("Simon and Garfunkel"), NameNormalizer.normalizeName("simon & garfunkel"));
        assertEquals("THE THE", NameNormalizer.normalizeName("the the"));
        assertEquals(" ", NameNormalizer.normalizeName(null));
    }

    @Test
    public void commonAudioDataRecordsTheCurrentAndPlayedItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is recorded before the first set call, so the current item is null.
        assertNull(CommonAudioData.getCurrentPlayedItem(context));
        CommonAudioData.setCurrentPlayedItem(context, "AC/DC", "ALBUM", "T.N.T.", "/music/tnt.mp3");
        AudioItem current = CommonAudioData.getCurrentPlayedItem(context);
        assertEquals("AC/DC", current.getNormalizedArtist());
        assertEquals("/music/tnt.mp3", current.getPath());
        assertTrue(CommonAudioData.tryToSetItemToEditPropertiesToCurrentPlayedItem(context));
        assertEquals("T.N.T.", CommonAudioData.getItemToEditProperties(context).getNormalizedTitle());

        // Each played title is stored per artist with its play time, so two titles give two
        // entries, each no later than the present clock.
        CommonAudioData.addPlayedItem(context, "AC/DC", "T.N.T.");
        CommonAudioData.addPlayedItem(context, "AC/DC", "HIGHWAY");
        Map<String, Long> times = CommonAudioData.getLastTitlePlayTimes(context, "AC/DC");
        assertEquals(2, times.size());
        assertTrue(times.get("HIGHWAY") <= System.currentTimeMillis());
    }
}
