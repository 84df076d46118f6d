/*
 * Calls BrightSoundUtil's static helpers directly, with the Robolectric application as context. It
 * covers path and URI conversion, music endings, label numbering against a real BrightSoundDA,
 * time stamp formats, and error handling that logs to the database and may show a toast. The
 * looper is run before each toast check, because toasts are shown through it.
 */
package de.renlezo.brightsound.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import de.renlezo.brightsound.db.BrightSoundDA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The rules that BrightSoundUtil decides itself.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightSoundUtilTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void pathsAndUrisAreConvertedByTheirScheme() {
        // A plain path becomes a file URI, a string with another scheme keeps that scheme, and an
        // empty string gives null. Conversion to File decodes %20 and gives null for other schemes
        // and for null.
        assertEquals(Uri.fromFile(new File("/music/a b.mp3")), BrightSoundUtil.filePathOrUriToUriOrNull("/music/a b.mp3"));
        assertEquals("smb", BrightSoundUtil.filePathOrUriToUriOrNull("smb://nas/share/a.mp3").getScheme());
        assertNull(BrightSoundUtil.filePathOrUriToUriOrNull(""));
        assertEquals(new File("/music/a b.mp3"), BrightSoundUtil.fromUriOrFileGetFileOrNull("file:///music/a%20b.mp3"));
        assertEquals(new File("/music/x.ogg"), BrightSoundUtil.fromUriOrFileGetFileOrNull("/music/x.ogg"));
        assertNull(BrightSoundUtil.fromUriOrFileGetFileOrNull("sftp://host/a.mp3"));
        assertNull(BrightSoundUtil.fromUriOrFileGetFileOrNull(null));
        assertTrue(BrightSoundUtil.isFileUri(Uri.parse("file:///a.mp3")));
        assertFalse(BrightSoundUtil.isFileUri(Uri.parse("content://media/1")));
    }

    @Test
    public void musicEndingsAreKnownInAnyCase() {
        assertTrue(BrightSoundUtil.hasMusicFileEnding("song.MP3"));
        // Only the text after the last dot counts, in any case, so a bare mp3 without a dot has no
        // music ending.
        assertTrue(BrightSoundUtil.hasMusicFileEnding("a.b.flac"));
        assertFalse(BrightSoundUtil.hasMusicFileEnding("cover.jpg"));
        assertFalse(BrightSoundUtil.hasMusicFileEnding("mp3"));
        assertFalse(BrightSoundUtil.hasMusicFileEnding(null));
    }

    @Test
    public void aTakenLabelGetsTheNextFreeNumber() throws Exception {
        BrightSoundDA da = new BrightSoundDA(context);
        // A free label comes back unchanged. With Rock and Rock (2) taken, numbering goes on at 3.
        assertEquals("Rock", BrightSoundUtil.createUnusedLabel(da, "Rock"));
        for (String label : new String[]{"Rock", "Rock (2)"}) {
            AudioCollection collection = new AudioCollection();
            collection.setType(AudioCollection.Type.DIR);
            collection.setLabel(label);
            da.writeNewAudioCollection(collection);
        }
        assertEquals("Rock (3)", BrightSoundUtil.createUnusedLabel(da, "Rock"));
    }

    @Test
    public void timeStampsFitFileNamesAndFormatGivenTimes() {
        assertTrue(BrightSoundUtil.createTimeStamp().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        // GregorianCalendar counts months from 0, so 4 is May. The default time zone is used both
        // to build the time and to format it, so the text matches.
        long time = new java.util.GregorianCalendar(2024, 4, 1, 14, 3, 12).getTimeInMillis();
        assertEquals("2024-05-01 14:03:12", BrightSoundUtil.formatTimestamp(time));
    }

    @Test
    public void anErrorIsRecordedAndShownOnlyWhenAsked() throws Exception {
        BrightSoundDA da = new BrightSoundDA(context);
        // The form without a flag shows a toast starting with "Error:". False suppresses the
        // toast, and a null context with a null DA gives neither a toast nor a log entry, which
        // leaves one toast and two logged exceptions.
        BrightSoundUtil.handleError(context, new Exception("disk full"), da);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error: disk full", ShadowToast.getTextOfLatestToast());
        BrightSoundUtil.handleError(context, new Exception("quiet"), da, false);
        BrightSoundUtil.handleError(null, new Exception("no context"), null, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, da.getLoggedExceptions().size());
        // The log lists the newest exception first, so the quiet one comes before disk full.
        assertTrue(da.getLoggedExceptions().get(0).getException().contains("quiet"));
    }
}
