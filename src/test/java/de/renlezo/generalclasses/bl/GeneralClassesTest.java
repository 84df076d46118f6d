/*
 * Exercises the helper library on real files in a temporary folder and on background threads. It
 * covers zip archives that are built, appended to and unpacked, an XLSX sheet assembled by hand
 * from XML entries, encrypted files, saved settings, listener-driven processes, timers, a sorted
 * map of sets, XML round trips and small utility rules. Each test builds its own input, calls the
 * library and checks both the results and the edge cases callers depend on. Process tests wait for
 * listener callbacks through a latch or semaphore with a ten-second limit, so a callback that
 * never arrives fails the test instead of hanging it.
 */
package de.renlezo.generalclasses.bl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The jobs of the helper library that the app and its callers use.
 */
public class GeneralClassesTest {

    /**
     * JUnit gives every test a fresh root folder and deletes it afterwards, so files such as
     * out.zip never carry over from one test to another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, so a name like "sub/b.txt" yields a nested file.
     * The file is returned so callers can pass it on as an archive entry.
     */
    private File write(File parent, String name, String text) throws Exception {
        File file = new File(parent, name);
        file.getParentFile().mkdirs();
        EasyFile.writeStringToFile(file, text);
        return file;
    }

    @Test
    public void zipFolderAndUnzipRestoreTheTree() throws Exception {
        File source = tmp.newFolder("source");
        write(source, "a.txt", "alpha");
        write(source, "sub/b.txt", "beta");
        File zip = new File(tmp.getRoot(), "out.zip");
        EasyZipFile.zipFolder(source, zip);
        // Two entries means one per file, a.txt and sub/b.txt; unpacking must then rebuild the sub
        // folder for the second read to succeed.
        assertEquals(2, EasyZipFile.getNumberOfEntries(zip, true));

        File target = tmp.newFolder("target");
        EasyZipFile.unzipArchive(zip, target);
        assertEquals("alpha", new String(EasyFile.readFile(new File(target, "a.txt")), StandardCharsets.UTF_8));
        assertEquals("beta", EasyFile.readFirstLineFromFileToString(new File(target, "sub/b.txt").getAbsolutePath()));
    }

    @Test
    public void appendingToAnArchiveWritesItsEntriesAndTheFilesToTheNewArchive() throws Exception {
        File source = tmp.newFolder("append");
        File first = write(source, "a.txt", "alpha");
        List<File> added = Arrays.asList(write(source, "sub/b.txt", "beta"));
        File zip = new File(tmp.getRoot(), "old.zip");
        // Passing source as the base folder makes the entry name relative ("a.txt"), which is the
        // name the lookups below depend on.
        EasyZipFile.zipFile(source, first, zip);
        File appended = new File(tmp.getRoot(), "new.zip");
        // The new archive must hold the old entry a.txt plus the added sub/b.txt, and the old
        // archive is read rather than changed.
        EasyZipFile.appendFilesToArchive(source, added, zip, appended, 9);
        assertEquals(2, EasyZipFile.getNumberOfEntries(appended, true));
        assertEquals("alpha", EasyZipFile.readFirstLineFromFileToString(appended, "a.txt"));
        assertEquals("beta", EasyZipFile.readFirstLineFromFileToString(appended, "sub/b.txt"));

        // a source archive that cannot be read leaves no new archive behind
        File broken = new File(tmp.getRoot(), "broken.zip");
        try {
            // The source archive does not exist, so the call must throw and must not leave a
            // partly written broken.zip behind.
            EasyZipFile.appendFilesToArchive(source, added, new File(tmp.getRoot(), "missing.zip"), broken, 9);
            fail();
        } catch (Exception expected) {
        }
        assertFalse(broken.exists());
    }

    /**
     * Writes one named entry as UTF-8 and closes it before the next one starts, as ZipOutputStream
     * requires.
     */
    private static void entry(ZipOutputStream zip, String name, String xml) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(xml.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void xlsxReaderReadsSharedInlineAndNumberCells() throws Exception {
        File xlsx = new File(tmp.getRoot(), "table.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xlsx))) {
            // The sheet points to relationship rId7 rather than the first relationship, rId1. The
            // reader must therefore follow the id through workbook.xml.rels to reach
            // worksheets/sheet1.xml.
            entry(zip, "xl/workbook.xml", "<workbook xmlns:r=\"urn:r\"><sheets><sheet name=\"S\" r:id=\"rId7\"/></sheets></workbook>");
            entry(zip, "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"styles.xml\"/>"
                    + "<Relationship Id=\"rId7\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
            // Shared strings are indexed from 0 in file order, so cells holding 0 and 1 become
            // "Artist" and "Title & more", with the &amp; entity decoded.
            entry(zip, "xl/sharedStrings.xml", "<sst><si><t>Artist</t></si><si><t>Title &amp; more</t></si></sst>");
            // The second row covers the other cell kinds: an inline string, an untyped number cell
            // read as its text "42", and an empty <c/> that still takes a column as "".
            entry(zip, "xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                    + "<row><c t=\"s\"><v>0</v></c><c t=\"s\"><v>1</v></c></row>"
                    + "<row><c t=\"inlineStr\"><is><t>inline</t></is></c><c><v>42</v></c><c/></row>"
                    + "</sheetData></worksheet>");
        }
        List<List<String>> rows = XLSXFileReader.readFirstExcelSheet(xlsx);
        assertEquals(Arrays.asList("Artist", "Title & more"), rows.get(0));
        assertEquals(Arrays.asList("inline", "42", ""), rows.get(1));
    }

    @Test
    public void encryptedFileIsUnreadableAndDecryptsWithThePassword() throws Exception {
        File file = new File(tmp.getRoot(), "secret.dat");
        byte[] password = "pw".getBytes(StandardCharsets.UTF_8);
        EasyCryptOutputStream.writeFile(password, file, "line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        // The stored bytes must not contain the plain text. Decrypting with the same password
        // returns the lines without their line breaks.
        assertFalse(new String(EasyFile.readFile(file), StandardCharsets.UTF_8).contains("line one"));
        assertEquals(Arrays.asList("line one", "line two"), EasyCryptInputStream.readLineFileToStringList(password, file));
        try {
            // On Linux, every write to /dev/full fails for lack of space, so the write error has
            // to reach the caller as an exception.
            EasyCryptOutputStream.writeFile(password, new File("/dev/full"), new byte[1000]);
            fail("a full disk is reported");
        } catch (Exception expected) {
        }
    }

    @Test
    public void settingsAreSavedAndLoaded() throws Exception {
        File file = new File(tmp.getRoot(), "settings.xml");
        EasySettings saved = new EasySettings();
        saved.addLongSetting("count", 7L, "Count", 0, true);
        saved.addStringSetting("name", "Bright", "Name", 1, true);
        saved.addDirSetting("dir", new File("/music"), "Dir", 2, true);
        saved.save(file);

        EasySettings loaded = new EasySettings();
        // The loading object registers the same keys with different defaults, so each expected
        // value proves it came from the file.
        loaded.addLongSetting("count", 1L, "Count", 0, true);
        loaded.addStringSetting("name", "?", "Name", 1, true);
        loaded.addDirSetting("dir", new File("/"), "Dir", 2, true);
        // The key "missing" is not in the file. It reads back as 9, the second long argument, not
        // the first.
        loaded.addLongSetting("missing", 5L, 9L, "Missing", 3, true);
        loaded.load(file);
        assertEquals((Long) 7L, loaded.getLongSetting("count"));
        assertEquals("Bright", loaded.getStringSetting("name"));
        assertEquals(new File("/music"), loaded.getDirSetting("dir"));
        assertEquals((Long) 9L, loaded.getLongSetting("missing"));
    }

    /**
     * Shared with the listener below and replaced for each phase, because a latch cannot be reset.
     * The listener reads the field at call time, so it always counts down the current latch.
     */
    private CountDownLatch done;

    @Test
    public void easyProcessReportsProgressAndCancel() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        done = new CountDownLatch(1);
        EasyProcessListener listener = new EasyProcessListener() {
            @Override
            public void processProgressChanged(long numberOfSteps, long numberOfStepsDone, double percentDone) {
                events.add("progress " + numberOfStepsDone + "/" + numberOfSteps + " " + (int) percentDone);
            }

            @Override
            public void processPausedChanged(boolean paused) {
            }

            @Override
            public void processWasCanceled() {
                events.add("canceled");
            }

            @Override
            public void processFinished() {
                events.add("finished");
                done.countDown();
            }

            @Override
            public void processFailed(Exception exception) {
                events.add("failed " + exception.getMessage());
                done.countDown();
            }
        };
        new EasyProcess(listener) {
            @Override
            public void run() {
                setNumberOfSteps(4);
                // With 4 steps, 1 done gives 1 / 4 = 25 percent, which appears as "progress 1/4
                // 25".
                update(1);
                cancel();
                // After cancel the listener hears processWasCanceled, and the next update returns
                // false to tell the run to stop.
                events.add("continue=" + update(2));
                done.countDown();
            }
        }.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("progress 1/4 25", "canceled", "continue=false"), events);

        // a delay under a second is kept; the end of a run and its exception are reported
        events.clear();
        // Two countdowns are needed: processFinished from the delayed process and processFailed
        // from the throwing one. They run on separate threads, so the check below ignores order.
        done = new CountDownLatch(2);
        EasyProcess delayed = new EasyProcess(listener) {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                update(1);
                events.add("short delay " + (System.currentTimeMillis() - start < 900));
            }
        };
        // update(1) must return in under 900 ms with a 200 ms delay set.
        delayed.setDelay(200);
        delayed.start();
        new EasyProcess(listener) {
            @Override
            public void run() {
                // The exception escapes run and must reach processFailed with its message intact.
                throw new IllegalStateException("broken");
            }
        }.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(events.toString(), events.containsAll(Arrays.asList("short delay true", "finished", "failed broken")));
    }

    @Test
    public void easyIteratorProcessRunsEachStepAndReports() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // A semaphore, not a latch, so the same object can wait for both processes. Each of the
        // three final callbacks releases one permit.
        final Semaphore done = new Semaphore(0);
        EasyIteratorProcessListener<String> listener = new EasyIteratorProcessListener<String>() {
            public void processStarted(EasyIteratorProcess<String> p) { events.add("started"); }
            public void processProgressChanged(EasyIteratorProcess<String> p, long steps, long done, double percent) { events.add("progress " + done + "/" + steps); }
            public void processPausedChanged(EasyIteratorProcess<String> p, boolean paused) { }
            public void processWarningOccured(EasyIteratorProcess<String> p, String warning) { events.add("warning " + warning); }
            public void processFailed(EasyIteratorProcess<String> p, Exception e) { events.add("failed"); done.release(); }
            public void processWasCanceled(EasyIteratorProcess<String> p) { events.add("canceled"); done.release(); }
            public void processFinishedSuccessfully(EasyIteratorProcess<String> p) { events.add("finished"); done.release(); }
        };
        EasyIteratorProcess<String> process = new EasyIteratorProcess<String>("copy", listener) {
            public List<String> init() { return Arrays.asList("a", "b", "c"); }
            // A non-null return reports a warning to the listener; null means the step had nothing
            // to report.
            public String processStep(String o) { events.add("step " + o); return "b".equals(o) ? "odd b" : null; }
            public void afterAllSteps() { events.add("after"); }
        };
        process.start();
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        // The exact order matters: init's list is processed in order, and progress appears only
        // once for three steps. afterAllSteps runs before "finished" is reported.
        assertEquals(Arrays.asList("started", "step a", "progress 1/3", "step b", "warning odd b", "step c", "after", "finished"), events);
        assertEquals(3, process.getNumberOfStepsDone());
        assertTrue(process.isFinished() && process.didFinishSuccessfully());
        // After a warning, the status reads "Warning: " followed by the step's text.
        assertEquals("Warning: odd b", process.getStatusDescription());

        EasyIteratorProcess<String> failing = new EasyIteratorProcess<String>("fail", listener) {
            public List<String> init() { return Arrays.asList("a"); }
            public String processStep(String o) throws Exception { throw new Exception("unreadable"); }
            public void afterAllSteps() { }
        };
        failing.start();
        assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(failing.isFinished() && !failing.didFinishSuccessfully());
        // The step's exception comes back wrapped, and the original message is found on the cause.
        // The status then reads "Error".
        assertEquals("unreadable", failing.getException().getCause().getMessage());
        assertEquals("Error", failing.getStatusDescription());
    }

    @Test
    public void stopWatchAndDurationNodesSumTheirTasks() throws Exception {
        StopWatch stopWatch = new StopWatch();
        // Starting and stopping the same label twice sums both runs under "load:".
        stopWatch.start("load", "");
        stopWatch.stop("load");
        stopWatch.start("load", "");
        stopWatch.stop("load");
        String results = stopWatch.getLabelResults();
        assertTrue(results, results.contains("load:"));
        // one duration per run of the task
        assertEquals(results, 2, results.split("details=")[1].trim().split(", ").length);

        EasyDurationNode root = new EasyDurationNode("all");
        EasyDurationNode.start(root);
        // The child hangs under root and is stopped before root, so both labels appear in root's
        // results.
        EasyDurationNode child = EasyDurationNode.startChild(root, "step");
        EasyDurationNode.stop(child);
        EasyDurationNode.stop(root);
        String text = EasyDurationNode.getLabelResults(root);
        assertTrue(text, text.contains("all") && text.contains("step"));
    }

    @Test
    public void sortedMapKeepsASortedSetPerKey() {
        EasySortedMapXToSetOfY<String, Integer> map = new EasySortedMapXToSetOfY<>();
        map.add("b", 3);
        map.add("a", 2);
        map.add("a", 1);
        map.add("a", 2);
        // Keys come out sorted, "a" before "b", even though "b" was added first.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(map.keySet()));
        // Each key's values form a sorted set: the duplicate 2 is kept once and 1 sorts before it.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(map.get("a")));
        map.removeValue("a", 1);
        assertEquals(Arrays.asList(2), new ArrayList<>(map.get("a")));
        map.remove("b");
        assertFalse(map.containsKey("b"));
        // A key that is absent returns the given default set, not null.
        assertTrue(map.get("x", new java.util.TreeSet<Integer>()).isEmpty());
    }

    @Test
    public void xmlNodeWritesWhatItReadsBack() throws Exception {
        EasyXMLNode root = new EasyXMLNode("playlist", null, "version", "1", "xmlns", "http://xspf.org/ns/0/");
        // The content mixes &, <, > and quotes, which must be escaped when written and restored
        // exactly when read back.
        root.addNode("title").setContent("Rock & <Roll> \"live\"");
        EasyXMLNode item = root.addNode("item");
        item.setAttribute("duration", 4711L);
        item.setAttribute("empty", "");
        EasyXMLNode read = EasyXMLNode.read(root.createString());
        assertEquals("1", read.getAttribute("version", null));
        // xmlns is stored and read back like any other attribute.
        assertEquals("http://xspf.org/ns/0/", read.getAttribute("xmlns", null));
        assertEquals("Rock & <Roll> \"live\"", read.getFirstChildOrThrowException("title").getContent());
        EasyXMLNode readItem = read.getChildren("item").get(0);
        assertEquals(4711L, readItem.getAttributeAsLong("duration"));
        // getAttributeAsLong(name, a, b) gives the first fallback (-2) for an absent attribute and
        // the second (-1) for an empty value.
        assertEquals(-1L, readItem.getAttributeAsLong("empty", -2, -1));
        assertEquals(-2L, readItem.getAttributeAsLong("absent", -2, -1));
        // An empty value also counts as unset for string attributes, so the default is returned.
        assertEquals("default", readItem.getAttribute("empty", null, "default"));
        assertNull(read.getFirstChildOrNull("absent"));
        try {
            readItem.getAttributeAsStringOrException("absent");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void utilRulesThatCallersRelyOn() {
        // Two adjacent separators yield an empty token, so "cmd||3" gives three tokens, not two.
        List<String> tokens = EasyUtil.getAllTokens("cmd||3", '|');
        assertEquals(Arrays.asList("cmd", "", "3"), tokens);
        // The returned list must allow removal; a fixed-size list would throw here.
        tokens.remove(0);
        // A null string sorts before any non-null string.
        assertTrue(EasyUtil.compareString(null, "a") < 0);
        assertTrue(EasyUtil.compareString("b", "a") > 0);
        // An asterisk at both ends matches anywhere in the text. "EAT*" has to match from the
        // start, so it fails on BEATLES. The false flag ignores case.
        assertTrue(EasyUtil.equalsWithAsterisk("BEATLES", "*EAT*", true));
        assertFalse(EasyUtil.equalsWithAsterisk("BEATLES", "EAT*", true));
        assertTrue(EasyUtil.equalsWithAsterisk("Beatles", "beat*", false));
        assertEquals(5, EasyUtil.putInRange(9, 0, 5));
        // 179999 ms is 2 min 59.999 s, which truncates to 2 min, or 120000 ms.
        assertEquals(120000L, EasyUtil.truncToMinutes(179999L));
        // The delta of 0 demands exactly 2.35 when 2.345 is rounded to 2 places.
        assertEquals(2.35, EasyUtil.round(2.345, 2), 0.0);
        assertEquals("?", EasyUtil.createTimeRemainingString(System.currentTimeMillis(), 10, 0));
        assertTrue(EasyUtil.toString(new Exception("boom")).contains("boom"));
        assertEquals("'a', 'b'", EasyUtil.toString(Arrays.asList("a", "b"), "'", "'", ", "));
        assertEquals("null", EasyUtil.toString((List<String>) null, "", "", ""));
        // The int is written big-endian: 258 = 1 × 256 + 2, giving {0, 0, 1, 2}.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, DataConversion.convertTo4ByteArray(258));
        // Two uppercase digits per byte with a leading zero: 0x0F gives "0F" and 0xA0 gives "A0".
        assertEquals("0FA0", DataConversion.convertToHexString(new byte[]{0x0F, (byte) 0xA0}));
        assertNotEquals(EasyUtil.getMinimum(Arrays.asList(3L, 1L)), EasyUtil.getMaximum(Arrays.asList(3L, 1L)));
        // equal pairs are one key; pairs of values that do not compare are not equal
        assertEquals(1, new HashSet<>(Arrays.asList(new Pair<>(1, "a"), new Pair<>(1, "a"))).size());
        // Integer 1 and String "1" differ, so the pairs are not equal even though their second
        // values match.
        assertFalse(new Pair<Object, String>(1, "a").equals(new Pair<Object, String>("1", "a")));
    }
}
