/*
 * Exercises the GUI library's views and activities on a plain Robolectric activity: the chart,
 * table view, dashboard, async image adapter, folder chooser and filtered list chooser. draw
 * measures, lays out and renders a view at a fixed size into a bitmap, and native graphics mode
 * makes those pixels real. count and pixel reads can therefore check colours. Touch tests rely on
 * the layout that draw has just produced, so draw must come before any dispatched touch.
 * ViewFinder walks a view tree to reach widgets that the chooser builds itself.
 */
package de.renlezo.generalclasses.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.renlezo.brightsound.R;
import de.renlezo.generalclasses.android.gui.chartview.ChartData;
import de.renlezo.generalclasses.android.gui.chartview.ChartDataSet;
import de.renlezo.generalclasses.android.gui.chartview.ChartView;
import de.renlezo.generalclasses.android.gui.chartview.IndexedDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The GUI library's own pieces, each doing its job for a caller.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuiLibraryTest {

    /**
     * A fresh, fully set-up activity per test, used as the context of every view built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for, and layout must follow so
        // children have positions before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(Bitmap bitmap, int color) {
        // Counts exact ARGB matches over every pixel; a 600 by 400 bitmap means 240000 reads.
        int result = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) result++;
            }
        }
        return result;
    }

    @Test
    public void chartViewDrawsTheBarsOfADataSet() {
        SortedMap<IndexedDate, Double> values = new TreeMap<>();
        values.put(IndexedDate.createByIndex(20000), 1.0);
        values.put(IndexedDate.createByIndex(20001), 4.0);
        values.put(IndexedDate.createByIndex(20002), 2.0);
        // Three days with values 1, 4 and 2, drawn as bars against the left scale.
        ChartDataSet dataSet = new ChartDataSet("plays", values, ChartDataSet.ChartType.BAR, ChartDataSet.ScaleLeftOrRight.LEFT,
                0.0, null, 3, true, Color.BLUE, Color.GREEN);
        ChartView view = new ChartView(activity, Locale.GERMANY);
        view.setData(new ChartData(Collections.singletonList(dataSet), null));
        Bitmap bitmap = draw(view, 600, 400);
        // More than 1000 pixels in exactly Color.GREEN must appear.
        assertTrue(count(bitmap, Color.GREEN) > 1000);

        ChartView empty = new ChartView(activity, Locale.GERMANY);
        empty.setData(new ChartData(Collections.<ChartDataSet>emptyList(), null));
        // With no data sets, no pixel in that colour is drawn.
        assertEquals(0, count(draw(empty, 600, 400), Color.GREEN));

        // one value on one day, without bounds, in a plot area under 2 cm wide
        SortedMap<IndexedDate, Double> one = new TreeMap<>();
        one.put(IndexedDate.createByIndex(20000), 4.0);
        ChartDataSet single = new ChartDataSet("plays", one, ChartDataSet.ChartType.BAR, ChartDataSet.ScaleLeftOrRight.LEFT,
                null, null, 3, true, Color.BLUE, Color.GREEN);
        // A single value without bounds normalises to 0.0, and so does its single date.
        assertEquals(0.0, single.getNormalizedData().get(IndexedDate.createByIndex(20000)), 0.0);
        ChartData singleData = new ChartData(Collections.singletonList(single), null);
        assertEquals(0.0, singleData.getNormalizedIndexedDate(IndexedDate.createByIndex(20000)), 0.0);
        ChartView narrow = new ChartView(activity, Locale.GERMANY);
        narrow.setData(singleData);
        // Drawing only has to finish without throwing.
        draw(narrow, 100, 400);
    }

    @Test
    public void tableViewHighlightsSelectsAndEmptiesItsRows() throws Exception {
        // A table with one column headed "Name"; each row is added with the same string three
        // times.
        EasyAndroidTableView<String> table = new EasyAndroidTableView<>(activity, false, "Name");
        for (String name : new String[]{"a", "b", "c"}) {
            table.addRow(name, name, name);
        }
        table.setSelectionRowBackgroundColor(Color.RED);
        table.setSelectedRowIndex(0);
        Bitmap bitmap = draw(table, 300, 400);
        // Collapses the column at x 150, top to bottom, into runs of distinct colours.
        java.util.List<Integer> bands = new java.util.ArrayList<>();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int color = bitmap.getPixel(150, y);
            if (bands.isEmpty() || bands.get(bands.size() - 1) != color) bands.add(color);
        }
        // the header, then the selected first row
        assertEquals(Color.RED, (int) bands.get(1));

        // a tap below the last row selects the last row
        long now = SystemClock.uptimeMillis();
        table.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 390, 0));
        table.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 390, 0));
        // A tap at y 390 lies below the third row, so index 2 is selected.
        assertEquals((Integer) 2, table.getFirstSelectedRowIndex());

        // without rows nothing stays selected; a table that has no selection moves none
        table.setNumberOfRows(0);
        // Dropping to zero rows clears the selection.
        assertNull(table.getFirstSelectedRowIndex());
        table.addRow("d", "d", "d");
        table.setSelectable(false);
        // A non-selectable table with no selection keeps none after moving down.
        table.navigateSelectedRow(EasyAndroidTableView.Direction.DOWN);
        assertNull(table.getFirstSelectedRowIndex());
    }

    @Test
    public void dashboardDrawsItsComponentsAndRoutesATap() throws Exception {
        EasyDashboard dashboard = new EasyDashboard(activity, 100, 120, 80, 80, 20f, 20, 20, 5, 10, 10);
        final AtomicInteger clicked = new AtomicInteger();
        // A 10 by 10 icon filled with magenta, so its drawn pixels can be counted.
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.MAGENTA);
        EasyDashboardComponent first = new EasyDashboardComponent(icon, "First");
        first.setBorder(0, Color.BLACK);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.incrementAndGet();
            }
        });
        EasyDashboardComponent second = new EasyDashboardComponent(icon, "Second");
        second.setBorder(0, Color.BLACK);
        dashboard.addComponent(first);
        dashboard.addComponent(second);
        Bitmap bitmap = draw(dashboard, 500, 400);
        // Two unscaled 10 by 10 icons would give only 200 pixels, so more than 7200 means the
        // icons are drawn larger.
        assertTrue(count(bitmap, Color.MAGENTA) > 2 * 60 * 60);

        long now = SystemClock.uptimeMillis();
        // the first component stands at x 20..120 (centred), y 10..130
        assertTrue(dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 50, 0)));
        assertEquals(1, clicked.get());
        // (490, 390) hits no component: the dispatch returns false and the count stays 1.
        assertTrue(!dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 490, 390, 0)));
        assertEquals(1, clicked.get());
    }

    /**
     * A dashboard of numbered tiles 100 wide, 20 apart, each setting clicked to its number.
     */
    private EasyDashboard numberedTiles(int paddingLeftRight, int count, AtomicInteger clicked) throws Exception {
        // Only the left and right padding varies between calls.
        EasyDashboard dashboard = new EasyDashboard(activity, 100, 120, 80, 80, 20f, 20, 20, 5, paddingLeftRight, 10);
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int i = 1; i <= count; i++) {
            final int number = i;
            EasyDashboardComponent component = new EasyDashboardComponent(icon, "Tile " + number);
            // Each tile writes its own number, so the value after a tap tells which tile got it.
            component.setOnClickListener(v -> clicked.set(number));
            dashboard.addComponent(component);
        }
        return dashboard;
    }

    @Test
    public void dashboardStartsANewRowAfterAFullRow() throws Exception {
        final AtomicInteger clicked = new AtomicInteger();
        EasyDashboard dashboard = numberedTiles(10, 5, clicked);
        // 579 wide: four tiles a row, centred from x 59, so the fifth starts the second row at y 150
        draw(dashboard, 579, 400);
        long now = SystemClock.uptimeMillis();
        // (100, 200) lies in the first column of the second row, from x 59 and y 150, where the
        // fifth tile stands.
        assertTrue(dashboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0)));
        assertEquals(5, clicked.get());

        // a padding of 120 on 480 leaves room for two tiles a row, from x 130: the third starts row two
        EasyDashboard padded = numberedTiles(120, 3, clicked);
        draw(padded, 480, 400);
        // (180, 200) falls inside x 130 to 230 in the second row, so the third tile is hit.
        assertTrue(padded.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 180, 200, 0)));
        assertEquals(3, clicked.get());
    }

    @Test
    public void asyncImageListAdapterReplacesThePlaceholderWithTheLoadedImage() throws Exception {
        // Row 0 has a drawable to load, and row 1 has none, so it keeps the placeholder.
        EasyAndroidAsyncImageListAdapter adapter = new EasyAndroidAsyncImageListAdapter(activity, R.layout.navigation_drawer_item,
                android.R.id.icon1, android.R.id.text1, R.drawable.empty,
                Arrays.asList(new Pair<Integer, String>(R.drawable.play, "Play"), new Pair<Integer, String>(null, "None")));
        View row = adapter.getView(0, null, new LinearLayout(activity));
        View placeholderRow = adapter.getView(1, null, new LinearLayout(activity));
        ImageView image = row.findViewById(android.R.id.icon1);
        android.graphics.drawable.Drawable placeholder = image.getDrawable();
        // The image loads in the background; this polls up to 50 times, 20 ms apart, running the
        // main looper each time, until the drawable is no longer the placeholder.
        for (int i = 0; i < 50 && image.getDrawable() == placeholder; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(placeholder, image.getDrawable());
        // The loaded bitmap is 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // A row without an image still shows its text.
        assertEquals("None", ((android.widget.TextView) placeholderRow.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void dirChooserBrowsesAndReturnsTheChosenFolder() {
        // Marked mounted so the chooser can list external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music/Rock").mkdirs();
        new File(root, "Audiobooks").mkdirs();
        EasyAndroidDirChooser chooser = Robolectric.buildActivity(EasyAndroidDirChooser.class).setup().get();
        ListView list = chooser.getListView();
        int music = 0;
        while (!"Music".equals(list.getItemAtPosition(music))) music++;
        assertEquals("Audiobooks", list.getItemAtPosition(music - 1));
        shadowOf(list).performItemClick(music);
        // Inside a folder the list starts with "<UP>" and "<OK>", followed by the subfolders.
        assertEquals("<UP>", list.getItemAtPosition(0));
        assertEquals("<OK>", list.getItemAtPosition(1));
        assertEquals("Rock", list.getItemAtPosition(2));
        shadowOf(list).performItemClick(2);
        // Opening "Rock" and then clicking "<OK>" at index 1 returns that folder's path under the
        // extra key "".
        shadowOf(list).performItemClick(1);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(new File(root, "Music/Rock").getPath(), shadowOf(chooser).getResultIntent().getStringExtra(""));

        // a long press on a row chooses the folder shown, the root too
        EasyAndroidDirChooser atRoot = Robolectric.buildActivity(EasyAndroidDirChooser.class).setup().get();
        ListView rootList = atRoot.getListView();
        // Row 0 at the root is long-pressed; the chooser returns the root folder itself, here read
        // as a serializable File under the same key.
        rootList.getOnItemLongClickListener().onItemLongClick(rootList, null, 0, 0);
        assertTrue(atRoot.isFinishing());
        assertEquals(root, shadowOf(atRoot).getResultIntent().getSerializableExtra(""));
    }

    @Test
    public void filteredListChooserFiltersAndReturnsThePick() {
        Intent intent = new Intent(activity, EasyAndroidFilteredListChooser.class)
                .putExtra(EasyAndroidFilteredListChooser.EXTRA_NAME_ITEMS, "Alpha\nBeta\nGamma\nDelta")
                .putExtra(EasyAndroidFilteredListChooser.EXTRA_NAME_MATCH_CASE, false);
        EasyAndroidFilteredListChooser chooser = Robolectric.buildActivity(EasyAndroidFilteredListChooser.class, intent).setup().get();
        ViewFinder finder = new ViewFinder(chooser.getWindow().getDecorView());
        ListView list = finder.find(ListView.class);
        assertEquals(4, list.getCount());
        finder.find(EditText.class).setText("ta");
        // "ta" matches only "Beta" and "Delta"; "Alpha" and "Gamma" drop out.
        assertEquals(2, list.getCount());
        assertEquals("Beta", list.getItemAtPosition(0));
        assertEquals("Delta", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The picked item comes back under the same extra key the items went in with.
        assertEquals("Delta", shadowOf(chooser).getResultIntent().getStringExtra(EasyAndroidFilteredListChooser.EXTRA_NAME_ITEMS));
    }

    /**
     * Finds the first view of a type in the tree under a fixed root.
     */
    private static class ViewFinder {
        private final View root;

        ViewFinder(View root) {
            this.root = root;
        }

        <T extends View> T find(Class<T> type) {
            return find(root, type);
        }

        private static <T extends View> T find(View view, Class<T> type) {
            // Depth-first, the view itself first, then each child in order; the first match is
            // returned and null if none matches.
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    T found = find(group.getChildAt(i), type);
                    if (found != null) return found;
                }
            }
            return null;
        }
    }
}
