/*
 * Static helpers for an Android interface: toasts, confirm and input dialogs, list dialogs for
 * single, long-press or multiple selection, file browsers over VirtualFile trees, and a dialog
 * that shows an HTML resource. They also convert centimetres and DIP to pixels, turn resources
 * into bitmaps and draw wrapped text on a Canvas. Every dialog reports through a small listener
 * interface, and callbacks run on the UI thread. The select dialogs all go through showList, which
 * can filter its entries with the shared filter method. The file dialogs go through FileBrowser,
 * which lists folders on a background thread and posts the results back to the UI thread before it
 * shows them.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.bl.LocalVirtualFile;
import de.renlezo.generalclasses.android.bl.VirtualFile;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.ErrorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for the user interface: messages, dialogs that report to a listener, sizes and images.
 */
public class EasyAndroidGUIUtil {

    /**
     * Converts centimetres to inches, so that the screen's dots-per-inch figures can be used to
     * get a pixel count.
     */
    private static final double CM_PER_INCH = 2.54;
    /**
     * Label of the first row in a file browser when the open folder has a parent; tapping that row
     * opens the parent.
     */
    private static final String UP_ENTRY = "..";

    /**
     * Passed in by the image-and-string dialogs; the text size they set is always applied as DIP.
     */
    public enum SizeUnit {
        DIP
    }

    /**
     * Receives the label of the tapped entry, or a cancel when the dialog is closed with Cancel or
     * the back key.
     */
    public interface SelectStringDialogListener {
        void okActionPerformed(String selected);

        void cancelActionPerformed();
    }

    /**
     * Receives the checked labels, in the order of the entries, when OK is pressed.
     */
    public interface MultiSelectStringDialogListener {
        void okActionPerformed(List<String> selected);

        void cancelActionPerformed();
    }

    /**
     * For lists where a tap and a long press on an entry mean different things; both report the
     * label.
     */
    public interface SelectOrLongClickStringDialogListener {
        void shortClickActionPerformed(String selected);

        void longClickActionPerformed(String selected);

        void cancelActionPerformed();
    }

    public interface InputDialogListener {
        void okActionPerformed(String input);

        void cancelActionPerformed();
    }

    public interface ConfirmDialogListener {
        void okActionPerformed();

        void cancelActionPerformed();
    }

    /**
     * The selected file or folder is passed as a java.io.File built from the VirtualFile's
     * absolute path.
     */
    public interface FileDialogListener {
        void selectActionPerformed(File file);
    }

    public interface MultiVirtualFileDialogListener {
        void selectActionPerformed(List<VirtualFile> virtualFiles);
    }

    /**
     * A link is reported in place of being loaded, a button by its title, and a cancel only for
     * the Close button.
     */
    public interface WebViewDialogListener {
        void linkClicked(String url);

        void buttonClickActionPerformed(String actionTitle);

        void cancelActionPerformed();
    }

    /**
     * Shows the text for about the given time; may be called from any thread.
     */
    public static void toast(final Context context, final String text, final int millis) {
        // Posting to the main looper lets a background thread call this method, since the toast is
        // then built and shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Toasts only have two durations, so the millis value just chooses between them:
                // 3000 gives LENGTH_LONG, while 2000 or less gives LENGTH_SHORT.
                Toast.makeText(context.getApplicationContext(), text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The drawable resource as a bitmap; drawables that are no image file are drawn into one.
     */
    public static Bitmap loadImage(Resources resources, int resourceId) {
        // decodeResource gives null for drawables that are not bitmap files, such as XML shapes or
        // vectors, so those fall through to drawing.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = resources.getDrawable(resourceId, null);
        // A drawable without an intrinsic size reports -1, and createBitmap rejects sizes below 1,
        // so each side is at least one pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        // ARGB_8888 keeps an alpha channel, so transparent parts of the drawable stay transparent
        // in the bitmap.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static TextView createTextView(Context context, String text) {
        TextView result = new TextView(context);
        result.setText(text);
        return result;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float getPixelWidthForCM(Activity activity, double cm) {
        // Centimetres to inches, times the horizontal dots per inch: with xdpi 160, 2.54 cm gives
        // 160 px and 1 cm gives about 63 px.
        return (float) (cm / CM_PER_INCH * getDisplayMetrics(activity).xdpi);
    }

    public static float getPixelHeightForCM(Activity activity, double cm) {
        // Uses ydpi, because a screen's horizontal and vertical densities can differ.
        return (float) (cm / CM_PER_INCH * getDisplayMetrics(activity).ydpi);
    }

    public static Pair<Float, Float> getPixelWidthAndHightsForCM(Activity activity, float widthInCM, float heightInCM) {
        return new Pair<>(getPixelWidthForCM(activity, widthInCM), getPixelHeightForCM(activity, heightInCM));
    }

    public static float getPixelsForDIP(Context context, float dip) {
        // Scales by the display density: with density 2.0, 8 dip gives 16 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics(context));
    }

    public static int getScreenWidthInPixels(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    /**
     * Draws the text in lines that fit between left and right, the first baseline at baselineY,
     * breaking at spaces (or anywhere with breakWithinWords, and in a word wider than the room).
     * The paint's alignment decides where a line stands. Returns the height of the lines, at least
     * minHeight; with measureOnly nothing is drawn.
     */
    public static int drawAndWrapText(String text, int left, int baselineY, int right, int minHeight, Canvas canvas, Paint paint, boolean measureOnly, boolean breakWithinWords) {
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The full height of one line, from the highest to the lowest extent of the font; each
        // line's baseline is placed this far below the one before it.
        int lineHeight = fontMetrics.bottom - fontMetrics.top;
        // A width of at least one pixel keeps breakText meaningful when right is not greater than
        // left.
        int width = Math.max(1, right - left);
        List<String> lines = new ArrayList<>();
        // The limit of -1 keeps trailing empty paragraphs, so "a\n" gives two lines, the second
        // one blank.
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            do {
                // breakText counts the characters that fit in the width. Forcing at least one
                // means a character wider than the room still takes a line of its own, so the loop
                // always moves forward.
                int count = Math.max(1, paint.breakText(rest, true, width, null));
                // Only a paragraph that does not fit whole is cut back to a space; the last piece
                // of a paragraph is taken as it is.
                if (count < rest.length() && !breakWithinWords) {
                    // Looks for a space at or before the first character that does not fit. For
                    // "hello world" with 8 characters fitting, the space at 5 gives count 6, the
                    // line "hello " and the rest "world".
                    int space = rest.lastIndexOf(' ', count);
                    // A space only at index 0 would give an empty line, so in that case the word
                    // is cut where the room ends.
                    if (space > 0) {
                        count = space + 1;
                    }
                }
                // For an empty paragraph breakText gives 0, which was forced to 1; this clamps it
                // back to 0, which yields one blank line and an empty rest.
                count = Math.min(count, rest.length());
                // trim removes the space kept at the end of the line and any spaces left at its
                // start.
                lines.add(rest.substring(0, count).trim());
                rest = rest.substring(count);
            } while (!rest.isEmpty());
        }
        if (!measureOnly) {
            // The x passed to drawText is the anchor the paint aligns to: left for LEFT, right for
            // RIGHT, and the midpoint for CENTER.
            int x = left;
            if (paint.getTextAlign() == Paint.Align.RIGHT) {
                x = right;
            } else if (paint.getTextAlign() == Paint.Align.CENTER) {
                x = (left + right) / 2;
            }
            // Lines are still counted when measureOnly is set, so a caller can measure first and
            // draw afterwards with the same arguments.
            for (int i = 0; i < lines.size(); i++) {
                canvas.drawText(lines.get(i), x, baselineY + i * lineHeight, paint);
            }
        }
        // Example: 3 lines of height 20 with minHeight 50 returns 60, while 2 lines return 50.
        return Math.max(minHeight, lines.size() * lineHeight);
    }

    /**
     * Draws the text centred on centerX with its top at topY.
     */
    public static void drawTextBelow(Canvas canvas, Paint paint, Paint.FontMetricsInt fontMetrics, int centerX, int topY, String text) {
        Paint.Align align = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.CENTER);
        // fontMetrics.top is negative, because it lies above the baseline, so with top -15 and
        // topY 100 the baseline lands at 115 and the top of the text at 100.
        canvas.drawText(text, centerX, topY - fontMetrics.top, paint);
        // Restores the caller's alignment, so the shared paint is unchanged afterwards.
        paint.setTextAlign(align);
    }

    public static void showMessageDialog(Activity activity, String title, String message) {
        // A null click listener just closes the dialog; nothing is reported back.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Both the Cancel button and cancelling by the back key or a touch outside report
     * cancelActionPerformed. Pressing a button dismisses the dialog without cancelling it, so only
     * one of the two callbacks fires.
     */
    public static void showConfirmDialog(Activity activity, String title, String message, final ConfirmDialogListener listener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.okActionPerformed();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancelActionPerformed();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.cancelActionPerformed();
                    }
                }).show();
    }

    public static void showInputDialog(Activity activity, String title, String label, String defaultValue, final InputDialogListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createTextView(activity, label));
        // Declared final so the OK handler can read the text as it stands when the button is
        // pressed, not the default value.
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(defaultValue);
        layout.addView(input);
        new AlertDialog.Builder(activity).setTitle(title).setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each way of closing the dialog reports exactly once: OK gives the text,
                        // and the Cancel button or the back key gives a cancel.
                        listener.okActionPerformed(input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.cancelActionPerformed();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.cancelActionPerformed();
                    }
                }).show();
    }

    /**
     * Pairs each label with a null bitmap, so showList stores no image and the rows show text
     * only.
     */
    private static List<Pair<Bitmap, String>> withoutImages(List<String> entries) {
        List<Pair<Bitmap, String>> result = new ArrayList<>();
        for (String entry : entries) {
            result.add(new Pair<Bitmap, String>(null, entry));
        }
        return result;
    }

    public static void showSelectStringDialog(Activity activity, String title, List<String> entries, SelectStringDialogListener listener) {
        // No filter field, case-sensitive, and matching from the start of the label.
        showSelectStringDialogDefaultTextSize(activity, title, entries, false, true, false, listener);
    }

    /**
     * With showFilter, a text field above the list keeps only the entries that match it: from the
     * start, or anywhere with containsMode; '*' stands for any text.
     */
    public static void showSelectStringDialogDefaultTextSize(Activity activity, String title, List<String> entries, boolean showFilter, boolean matchCase, boolean containsMode, SelectStringDialogListener listener) {
        // No preselection, no image sizes and a null text size, so the rows keep the default text
        // size.
        showList(activity, title, withoutImages(entries), null, 0, 0, null, showFilter, matchCase, containsMode, false, listener, null, null);
    }

    public static void showSelectImageAndStringDialog(Activity activity, String title, List<Pair<Bitmap, String>> entries, double maxImageWidthInCM, double maxImageHeightInCM, SelectStringDialogListener listener) {
        // A null text size leaves the default size. Images are scaled to fit the given box in
        // centimetres, and a size of 0 hides them.
        showList(activity, title, entries, null, maxImageWidthInCM, maxImageHeightInCM, null, false, true, false, false, listener, null, null);
    }

    public static void showSelectImageAndStringDialog(Activity activity, String title, List<Pair<Bitmap, String>> entries, double maxImageWidthInCM, double maxImageHeightInCM, double textSize, SizeUnit textSizeUnit, SelectStringDialogListener listener) {
        // The text size is applied as DIP in showList.
        showList(activity, title, entries, null, maxImageWidthInCM, maxImageHeightInCM, (float) textSize, false, true, false, false, listener, null, null);
    }

    /**
     * A tap reports the entry as a short click, a long press as a long click.
     */
    public static void showSelectOrLongClickImageAndStringDialog(Activity activity, String title, List<Pair<Bitmap, String>> entries, double maxImageWidthInCM, double maxImageHeightInCM, double textSize, SizeUnit textSizeUnit, SelectOrLongClickStringDialogListener listener) {
        // Only the long-click listener is given, so showList sets up both a tap and a long-press
        // handler for it.
        showList(activity, title, entries, null, maxImageWidthInCM, maxImageHeightInCM, (float) textSize, false, true, false, false, null, listener, null);
    }

    /**
     * The entries in preselected start checked; OK reports the checked ones in list order.
     */
    public static void showMultiSelectImageAndStringDialog(Activity activity, String title, List<Pair<Bitmap, String>> entries, List<String> preselected, double maxImageWidthInCM, double maxImageHeightInCM, double textSize, SizeUnit textSizeUnit, boolean showFilter, boolean matchCase, boolean containsMode, MultiSelectStringDialogListener listener) {
        // multiSelect is true, which adds an OK button and turns a tap into a toggle of the
        // entry's check.
        showList(activity, title, entries, preselected, maxImageWidthInCM, maxImageHeightInCM, (float) textSize, showFilter, matchCase, containsMode, true, null, null, listener);
    }

    /**
     * Receives the full text of the filter field after every edit.
     */
    private interface FilterListener {
        void filterChanged(String text);
    }

    /**
     * The text field above a list that filters it; the listener gets each new text.
     */
    private static EditText createFilterField(Activity activity, final FilterListener listener) {
        // Single line, so that Enter does not add a line break to the filter text.
        EditText filter = new EditText(activity);
        filter.setSingleLine(true);
        filter.setHint("type to filter");
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs after every edit, including deletions, so clearing the
                // field reports an empty string.
                listener.filterChanged(s.toString());
            }
        });
        return filter;
    }

    /**
     * The one list dialog behind the select dialogs: exactly one of the three listeners is given.
     */
    private static void showList(final Activity activity, String title, final List<Pair<Bitmap, String>> entries, List<String> preselected,
                                 double maxImageWidthInCM, double maxImageHeightInCM, Float textSizeDIP,
                                 boolean showFilter, final boolean matchCase, final boolean containsMode, final boolean multiSelect,
                                 final SelectStringDialogListener selectListener, final SelectOrLongClickStringDialogListener longClickListener,
                                 final MultiSelectStringDialogListener multiListener) {
        // Images are looked up by label, so entries that share a label share the image given last.
        // Entries without a bitmap get no map entry.
        final Map<String, Bitmap> images = new TreeMap<>();
        final List<String> labels = new ArrayList<>();
        for (Pair<Bitmap, String> entry : entries) {
            labels.add(entry.second);
            if (entry.first != null) {
                images.put(entry.second, entry.first);
            }
        }
        // A copy of the preselection that holds the labels that are checked now; toggles change
        // only this list, never the caller's.
        final List<String> checked = new ArrayList<>(preselected == null ? Collections.<String>emptyList() : preselected);
        // A size of 0 cm gives 0 px, and the image check in getView then shows no image.
        final int imageWidth = Math.round(getPixelWidthForCM(activity, maxImageWidthInCM));
        final int imageHeight = Math.round(getPixelHeightForCM(activity, maxImageHeightInCM));
        final Float textSize = textSizeDIP;

        // The adapter gets its own copy of the labels, because the filter clears it and refills
        // it, and clearing it must not empty the full label list.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, new ArrayList<>(labels)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is built on every call, so the image, text size and check state always
                // match the current item.
                CheckedTextView row = new CheckedTextView(activity);
                String label = getItem(position);
                row.setText(label);
                int padding = Math.round(getPixelsForDIP(activity, 8));
                row.setPadding(padding, padding, padding, padding);
                if (textSize != null) {
                    row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                }
                Bitmap image = images.get(label);
                // Scales the image to fit the box while keeping its proportions, up or down. A
                // 200x100 image in a 100x100 box gives scale 0.5 and draws at 100x50, and a 50x50
                // image in the same box is enlarged to 100x100.
                if (image != null && imageWidth > 0 && imageHeight > 0) {
                    double scale = Math.min((double) imageWidth / image.getWidth(), (double) imageHeight / image.getHeight());
                    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), image);
                    drawable.setBounds(0, 0, (int) Math.round(image.getWidth() * scale), (int) Math.round(image.getHeight() * scale));
                    row.setCompoundDrawables(drawable, null, null, null);
                    row.setCompoundDrawablePadding(padding);
                }
                // The check mark is drawn from the checked list, so after a toggle
                // notifyDataSetChanged is enough to redraw it.
                if (multiSelect) {
                    row.setChecked(checked.contains(label));
                    row.setCheckMarkDrawable(checked.contains(label) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                }
                return row;
            }
        };

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (showFilter) {
            layout.addView(createFilterField(activity, new FilterListener() {
                @Override
                public void filterChanged(String text) {
                    // Refills the adapter from the full label list on each edit, so deleting
                    // characters brings entries back. Checks are kept by label, so hidden entries
                    // stay checked.
                    adapter.clear();
                    adapter.addAll(filter(labels, text, matchCase, containsMode));
                }
            }));
        }
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(layout);
        // One cancel handler serves the Cancel button and cancelling by the back key. Only one
        // listener is non-null, so exactly one cancel callback fires.
        final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectListener != null) selectListener.cancelActionPerformed();
                if (longClickListener != null) longClickListener.cancelActionPerformed();
                if (multiListener != null) multiListener.cancelActionPerformed();
            }
        };
        builder.setNegativeButton("Cancel", cancel).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        // Only the multi-select mode gets an OK button; the other modes report when an entry is
        // tapped.
        if (multiSelect) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Walks the full label list, not the filtered adapter, so the result follows
                    // the entry order and includes checked entries that the filter hides.
                    List<String> result = new ArrayList<>();
                    for (String label : labels) {
                        if (checked.contains(label)) {
                            result.add(label);
                        }
                    }
                    multiListener.okActionPerformed(result);
                }
            });
        }
        // The item handlers are set after show because they need the dialog to dismiss it.
        final AlertDialog dialog = builder.show();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken from the adapter, so the position refers to the filtered rows that are on
                // screen.
                String label = adapter.getItem(position);
                if (multiSelect) {
                    // Toggles the check: if the label was not there to remove, it is added.
                    // Entries with the same label toggle together.
                    if (!checked.remove(label)) {
                        checked.add(label);
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Dismissing is not cancelling, so the cancel handler does not fire before the
                // selection is reported.
                dialog.dismiss();
                if (selectListener != null) {
                    selectListener.okActionPerformed(label);
                } else {
                    longClickListener.shortClickActionPerformed(label);
                }
            }
        });
        if (longClickListener != null) {
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press, so no short click is reported for
                    // the same touch.
                    dialog.dismiss();
                    longClickListener.longClickActionPerformed(adapter.getItem(position));
                    return true;
                }
            });
        }
    }

    /**
     * Builds a wildcard pattern from the typed text and keeps the labels that match it, in their
     * order. "ab" becomes "ab*", which matches from the start; with containsMode it becomes
     * "*ab*". Text that already starts with '*' gets no second one, and empty text becomes "*".
     */
    private static List<String> filter(List<String> labels, String filterText, boolean matchCase, boolean containsMode) {
        String pattern = filterText + "*";
        if (containsMode && !pattern.startsWith("*")) {
            pattern = "*" + pattern;
        }
        List<String> result = new ArrayList<>();
        for (String label : labels) {
            // Matching is done by EasyUtil.equalsWithAsterisk, with case sensitivity as matchCase
            // says.
            if (EasyUtil.equalsWithAsterisk(label, pattern, matchCase)) {
                result.add(label);
            }
        }
        return result;
    }

    /**
     * Browses the local folders from startDir (null: the external storage) and reports the
     * file that is tapped; only files whose names match one of the patterns (e.g. "*.m3u", any
     * case) are listed.
     */
    public static void showOpenFileDialog(Activity activity, String title, File startDir, List<String> filePatterns, final FileDialogListener listener) {
        // Only tapping a file reports it, and that closes the dialog; this mode has no positive
        // button.
        new FileBrowser(activity, title, localStart(startDir), filePatterns, false, true, false, FileBrowser.Mode.OPEN_FILE, null, listener, null).show();
    }

    /**
     * Browses the local folders from startDir (null: the external storage); "Select" reports the
     * folder that is open.
     */
    public static void showSelectDirDialog(Activity activity, String title, File startDir, FileDialogListener listener) {
        // In this mode isListed hides every file, so only folders are shown.
        new FileBrowser(activity, title, localStart(startDir), null, false, true, false, FileBrowser.Mode.SELECT_DIR, null, listener, null).show();
    }

    private static VirtualFile localStart(File startDir) {
        // Null falls back to the external storage root.
        return new LocalVirtualFile(startDir != null ? startDir : Environment.getExternalStorageDirectory());
    }

    public static void showMultiSelectVirtualFileOrDirDialog(Activity activity, String title, VirtualFile startDir, List<String> filePatterns, MultiVirtualFileDialogListener listener, ErrorHandler errorHandler) {
        // No filter field; filter matching would be case-sensitive and from the start.
        showMultiSelectVirtualFileOrDirDialog(activity, title, startDir, filePatterns, false, true, false, listener, errorHandler);
    }

    /**
     * Browses a VirtualFile tree (local, SMB or SFTP): a folder opens with a tap, a file is
     * checked with a tap, and any entry, folders too, with a long press; OK reports the checked
     * entries. The children are listed off the UI thread; errors go to the error handler.
     */
    public static void showMultiSelectVirtualFileOrDirDialog(Activity activity, String title, VirtualFile startDir, List<String> filePatterns, boolean showFilter, boolean matchCase, boolean containsMode, MultiVirtualFileDialogListener listener, ErrorHandler errorHandler) {
        new FileBrowser(activity, title, startDir, filePatterns, showFilter, matchCase, containsMode, FileBrowser.Mode.MULTI_SELECT, errorHandler, null, listener).show();
    }

    /**
     * A browsing dialog over a VirtualFile tree. current is the folder on screen, and shown holds
     * its rows in adapter order, with the parent first whenever current has one. Both change only
     * on the UI thread after a listing succeeds. The mode decides what a tap, a long press and the
     * positive button do, and which listener is used.
     */
    private static class FileBrowser {
        enum Mode {OPEN_FILE, SELECT_DIR, MULTI_SELECT}

        private final Activity activity;
        private final String title;
        private final List<String> filePatterns;
        private final boolean matchCase;
        private final boolean containsMode;
        private final boolean showFilter;
        private final Mode mode;
        private final ErrorHandler errorHandler;
        private final FileDialogListener fileListener;
        private final MultiVirtualFileDialogListener multiListener;
        /**
         * Checked entries keyed by absolute path, so a path toggles one entry even when it is
         * reached again from another folder. The TreeMap makes OK report them sorted by path.
         */
        private final Map<String, VirtualFile> checked = new TreeMap<>();
        /**
         * Parallel to the adapter rows: row i shows shown.get(i), which is how a clicked position
         * is mapped back to a file.
         */
        private final List<VirtualFile> shown = new ArrayList<>();
        private final Handler uiHandler = new Handler(Looper.getMainLooper());
        /**
         * Changes only after a listing succeeds, so a failed listing leaves the browser on the
         * previous folder.
         */
        private VirtualFile current;
        /**
         * The text of the filter field. isListed reads it on the background thread, so each edit
         * starts a new listing of the current folder.
         */
        private String filterText = "";
        private ArrayAdapter<String> adapter;
        private TextView pathView;
        private AlertDialog dialog;

        FileBrowser(Activity activity, String title, VirtualFile start, List<String> filePatterns, boolean showFilter, boolean matchCase, boolean containsMode,
                    Mode mode, ErrorHandler errorHandler, FileDialogListener fileListener, MultiVirtualFileDialogListener multiListener) {
            this.activity = activity;
            this.title = title;
            this.current = start;
            this.filePatterns = filePatterns;
            this.showFilter = showFilter;
            this.matchCase = matchCase;
            this.containsMode = containsMode;
            this.mode = mode;
            this.errorHandler = errorHandler;
            this.fileListener = fileListener;
            this.multiListener = multiListener;
        }

        void show() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Shows the open folder's path, or the folder being loaded with a "(loading...)" note.
            pathView = createTextView(activity, "");
            layout.addView(pathView);
            if (showFilter) {
                layout.addView(createFilterField(activity, new FilterListener() {
                    @Override
                    public void filterChanged(String text) {
                        // Lists the folder again with the new text, since filtering happens while
                        // the children are read and not in the adapter.
                        filterText = text;
                        list(current);
                    }
                }));
            }
            adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
            ListView listView = new ListView(activity);
            listView.setAdapter(adapter);
            layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A null listener on Cancel only closes the dialog; the browser reports no cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(layout).setNegativeButton("Cancel", null);
            if (mode == Mode.SELECT_DIR) {
                builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Reports the folder that is open now, not a tapped entry.
                        fileListener.selectActionPerformed(new File(current.getAbsolutePath()));
                    }
                });
            } else if (mode == Mode.MULTI_SELECT) {
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Copies the map's values, so later toggles do not change the reported
                        // list.
                        multiListener.selectActionPerformed(new ArrayList<>(checked.values()));
                    }
                });
            }
            // Kept in a field so that entryClicked can dismiss it in OPEN_FILE mode.
            dialog = builder.show();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    entryClicked(position, false);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    entryClicked(position, true);
                    return true;
                }
            });
            // The first listing starts only now, because its callback writes to pathView and the
            // adapter, which must exist by then.
            list(current);
        }

        private void entryClicked(int position, boolean longClick) {
            VirtualFile file = shown.get(position);
            // Row 0 is the parent only when the current folder has one, which is the same rule
            // showEntries uses for the ".." row.
            boolean up = file != null && current.getParent() != null && position == 0;
            // A tap on a folder opens it, while a long press on a folder falls through to the mode
            // checks. In MULTI_SELECT that checks the folder itself, and in SELECT_DIR it does
            // nothing.
            if (up || (file.isDirectory() && !longClick)) {
                list(up ? current.getParent() : file);
            } else if (mode == Mode.MULTI_SELECT) {
                // A null from remove means the path was not checked, so it is added; a second
                // toggle removes it again.
                if (checked.remove(file.getAbsolutePath()) == null) {
                    checked.put(file.getAbsolutePath(), file);
                }
                showEntries();
            } else if (mode == Mode.OPEN_FILE && file.isFile()) {
                // In OPEN_FILE mode a long press on a file opens it too, because this branch
                // ignores longClick.
                dialog.dismiss();
                fileListener.selectActionPerformed(new File(file.getAbsolutePath()));
            }
        }

        /**
         * Lists the children of the folder on a background thread, then shows them.
         */
        private void list(final VirtualFile folder) {
            // The old rows stay visible and clickable until the new listing arrives.
            pathView.setText(folder.getAbsolutePath() + " (loading...)");
            // getChildren may block, for example on a network share, so it runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<VirtualFile> children = new ArrayList<>();
                        // Filtering happens here, so rows that are not listed never reach shown or
                        // the adapter.
                        for (VirtualFile child : folder.getChildren()) {
                            if (isListed(child)) {
                                children.add(child);
                            }
                        }
                        // Folders come before files, then names follow case-insensitively. For "b"
                        // (folder), "A.txt" and "a" (folder) the order is "a", "b", "A.txt".
                        Collections.sort(children, new Comparator<VirtualFile>() {
                            @Override
                            public int compare(VirtualFile a, VirtualFile b) {
                                if (a.isDirectory() != b.isDirectory()) {
                                    return a.isDirectory() ? -1 : 1;
                                }
                                return a.getName().compareToIgnoreCase(b.getName());
                            }
                        });
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // current and shown are replaced together on the UI thread, so
                                // positions in entryClicked always match the folder on screen.
                                current = folder;
                                shown.clear();
                                // The parent is put first as the ".." row, and at the root there
                                // is none.
                                if (folder.getParent() != null) {
                                    shown.add(folder.getParent());
                                }
                                shown.addAll(children);
                                showEntries();
                            }
                        });
                    } catch (final Exception e) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Restores the path of the folder still on screen, which replaces
                                // the loading note.
                                pathView.setText(current.getAbsolutePath());
                                Exception error = new Exception("Could not list the folder '" + folder.getAbsolutePath() + "'", e);
                                // With an error handler, the handler gets the wrapped message and
                                // the cause. Without one, a dialog shows the message with the
                                // cause's message after a colon.
                                if (errorHandler != null) {
                                    errorHandler.handleUserError(error.getMessage(), e);
                                } else {
                                    showMessageDialog(activity, "Error", error.getMessage() + ": " + e.getMessage());
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        private boolean isListed(VirtualFile child) {
            // Folders are never matched against filePatterns, so the user can still walk into
            // them; only the filter text can hide them.
            if (child.isDirectory()) {
                return filterText.isEmpty() || !filter(Collections.singletonList(child.getName()), filterText, matchCase, containsMode).isEmpty();
            }
            // The folder chooser lists no files at all.
            if (mode == Mode.SELECT_DIR) {
                return false;
            }
            // An empty filter text lets every name through.
            if (!filterText.isEmpty() && filter(Collections.singletonList(child.getName()), filterText, matchCase, containsMode).isEmpty()) {
                return false;
            }
            // Null patterns list every file, but an empty list lists none, since no pattern can
            // match.
            if (filePatterns == null) {
                return true;
            }
            // Patterns are matched ignoring case, so "*.m3u" also lists "A.M3U".
            for (String pattern : filePatterns) {
                if (EasyUtil.equalsWithAsterisk(child.getName(), pattern, false)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rebuilds every label from shown, so check marks follow the checked map after each
         * toggle.
         */
        private void showEntries() {
            pathView.setText(current.getAbsolutePath());
            adapter.clear();
            for (int i = 0; i < shown.size(); i++) {
                VirtualFile file = shown.get(i);
                String label;
                // Row 0 stands for the parent here, matching how list filled shown.
                if (i == 0 && current.getParent() != null) {
                    label = UP_ENTRY;
                } else {
                    // A checked entry gets "[x] ", an unchecked one gets "[ ] " in MULTI_SELECT
                    // and no prefix otherwise, and folders end in "/". For example "[ ] music/" or
                    // "song.mp3".
                    label = (checked.containsKey(file.getAbsolutePath()) ? "[x] " : (mode == Mode.MULTI_SELECT ? "[ ] " : ""))
                            + file.getName() + (file.isDirectory() ? "/" : "");
                }
                adapter.add(label);
            }
        }
    }

    /**
     * Shows the raw HTML resource; a tapped link is reported to the listener instead of being
     * opened, a relative link (such as "mail") relative to the page's base address. Each of
     * buttonTitles (at most two; may be null) is a button reported by its title.
     */
    public static void showWebViewDialog(Activity activity, String title, int rawHtmlResourceId, List<String> buttonTitles, final WebViewDialogListener listener) throws Exception {
        WebView webView = new WebView(activity);
        // The page loads with this base, so relative links resolve under it, and the prefix can be
        // stripped again from each link that is tapped.
        final String baseUrl = "file:///android_res/raw/";
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                listener.linkClicked(url.startsWith(baseUrl) ? url.substring(baseUrl.length()) : url);
                // Returning true stops the WebView from loading the link itself.
                return true;
            }
        });
        // Loads the resource's text as the page rather than by address, which lets relative links
        // resolve against baseUrl.
        webView.loadDataWithBaseURL(baseUrl, EasyAndroidUtil.getResourceAsString(activity.getResources(), rawHtmlResourceId), "text/html", "UTF-8", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(webView)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Close button reports a cancel; closing with the back key calls
                        // no listener.
                        listener.cancelActionPerformed();
                    }
                });
        if (buttonTitles != null) {
            // Titles past the second are ignored, because the negative slot already holds Close.
            for (int i = 0; i < buttonTitles.size() && i < 2; i++) {
                final String buttonTitle = buttonTitles.get(i);
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.buttonClickActionPerformed(buttonTitle);
                    }
                };
                // The first title takes the positive slot and the second the neutral slot; each
                // reports its own title.
                if (i == 0) {
                    builder.setPositiveButton(buttonTitle, click);
                } else {
                    builder.setNeutralButton(buttonTitle, click);
                }
            }
        }
        builder.show();
    }
}
