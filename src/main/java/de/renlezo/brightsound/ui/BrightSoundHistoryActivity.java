/*
 * Shows the playback history kept as daily CSV files in a configurable directory and lets the user
 * turn history on or off. onCreate builds the whole view tree in code before updateStates runs,
 * because updateStates and the table fillers write into the views that initGUI stores in fields.
 * updateStates reads the history directory from the options through da: a null directory means
 * history is off, otherwise one day row is listed per matching file, newest first. Selecting a day
 * row loads that file's entries into the lower table. Changing the directory tells
 * BrightSoundService with an intent and then re-runs updateStates, and the action bar buttons send
 * playback intents to the same service.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.PlayHistoryItem;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.gui.EasyActionBar;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidTableView;
import de.renlezo.generalclasses.android.gui.EasyAndroidTableViewSelectionListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

public class BrightSoundHistoryActivity extends Activity {

    private TextView historyDirTextView;
    private Button enableDisableHistoryButton;
    private Button chooseHistoryDirButton;
    private EasyAndroidTableView<File> dayTable;
    private EasyAndroidTableView<PlayHistoryItem> playbackTable;
    /**
     * Medium-length time style in the default locale, used by formatTime for the "Time" column of
     * the playback table.
     */
    private DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * Set in onCreate; if opening the database throws, it stays null and is still passed to the
     * option and error helpers.
     */
    private BrightSoundDA da;
    private EasyActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        try{
            // Opened before initGUI and updateStates, because both read options through this
            // object.
            da = new BrightSoundDA(this);
        }catch(Exception e){
            BrightSoundUtil.handleError(this, new Exception("Could not open database", e), da, true);
        }
        // Must come before updateStates, which writes into the text view, button and tables
        // created here.
        initGUI();

        updateStates();
    }

    /**
     * Refreshes the label, the button text and both tables from the stored history directory. A
     * null directory means history is disabled, and both tables are emptied. If reading the option
     * throws, the error is reported and the views keep their previous contents.
     */
    private void updateStates() {
        if (BuildConfig.DEBUG){EasyAndroidLogger.debug(".");}
        File historyDir;
        try {
            historyDir = BrightSoundOptions.getHistoryDir(da);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
            return;
        }
        if (BuildConfig.DEBUG){EasyAndroidLogger.debug("historyDir = >>" + historyDir + "<<");}
        if (historyDir != null){
            historyDirTextView.setText("History directory: '" + historyDir.getAbsolutePath() + "'");
            enableDisableHistoryButton.setText("Disable History");
            updateDayAndPlaybackTable(historyDir);
        }else{
            historyDirTextView.setText("History disabled");
            enableDisableHistoryButton.setText("Enable History");
            if (BuildConfig.DEBUG){EasyAndroidLogger.debug("calling clear all rows");}
            dayTable.clearAllRows();
            playbackTable.clearAllRows();
        }
    }


    /**
     * Rebuilds the day table from the files in historyDir and empties the playback table, so
     * entries from an earlier selected day do not stay on screen. A missing directory or null
     * leaves both tables empty with no placeholder row. Any failure clears both tables again
     * before the error is reported.
     */
    private void updateDayAndPlaybackTable(File historyDir) {
        try {
            playbackTable.clearAllRows();
            dayTable.clearAllRows();
            if (BuildConfig.DEBUG){EasyAndroidLogger.debug("updating for histry dir '" + historyDir + "'");}
            if ((historyDir == null) || (!historyDir.exists())){
                if (BuildConfig.DEBUG){EasyAndroidLogger.debug("there's no history dir...");}
                return;
            }
            File[] files = historyDir.listFiles();
            // listFiles returns null when the path cannot be listed, which is treated the same as
            // an empty directory.
            if (files == null){
                files = new File[0];
            }
            List<File> filesList = Arrays.asList(files);
            // The list is backed by the array, so sorting works in place. Files in one directory
            // compare by name, and the yyyy_MM_dd part sorts in date order, so reversing puts the
            // newest day first.
            Collections.sort(filesList);
            Collections.reverse(filesList);
            if (BuildConfig.DEBUG){EasyAndroidLogger.debug("there are " + files.length + " files");}

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
            SimpleDateFormat formatOut = new SimpleDateFormat("yyyy_MM_dd (EEE)");

            for (File f: filesList){
                if (BuildConfig.DEBUG){EasyAndroidLogger.debug("processing file '" + f.getAbsolutePath() + "'");}
                // history files are named "bs_hist_<date>.csv"
                if (f.isFile() && f.getName().startsWith("bs_hist_") && f.getName().endsWith(".csv")){
                    // Cuts off the 8-character "bs_hist_" prefix and the 4-character ".csv"
                    // suffix, so "bs_hist_X.csv" yields "X" for parsing. A name that does not
                    // parse gets the label "?" but still gets a row.
                    Long dateLong = readDateOrNull(dateFormat, f.getName().substring(8, f.getName().length() - 4));
                    String formattedDate = "?";
                    if (dateLong != null){
                        formattedDate = formatOut.format(dateLong);
                    }
                    // The File is the row object, which the day table's selection listener later
                    // hands to updatePlaybackTable.
                    dayTable.addRow(f, null, formattedDate);
                }
            }
            if (dayTable.getNumberOfRows() == 0) {
                // The placeholder row carries a null object, so selecting it makes
                // updatePlaybackTable clear the playback table.
                dayTable.addRow(null, null, "(no entries)");
            }
        } catch (Exception e) {
            dayTable.clearAllRows();
            playbackTable.clearAllRows();
            BrightSoundUtil.handleError(this, e, da, true);
        }
    }

    /**
     * Parses dateString with the given pattern and returns epoch milliseconds, or null on any
     * parse failure, so that one odd file name cannot stop the listing.
     */
    private Long readDateOrNull(SimpleDateFormat dateFormat, String dateString) {
        if (BuildConfig.DEBUG){EasyAndroidLogger.debug("dateString = >>" + dateString + "<<");}
        try {
            Date date = dateFormat.parse(dateString);
            long time = date.getTime();
            return Long.valueOf(time);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Stacks the rows vertically in the order they are added: the action bar, the directory label
     * (0.8 cm), the button panel (0.6 cm) and the day table (2 cm). The playback table fills the
     * remaining height. Each row is as wide as the screen.
     */
    private void initGUI() {
        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setPadding(0, 0, 0, 0);
        addContentView(mainView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        try {
            int screenWidth = EasyAndroidGUIUtil.getScreenWidthInPixels(this);

            actionBar = BrightSoundActionBar.createActionBar(this, mainView, createActionBarListener());

            historyDirTextView = new TextView(this);
            mainView.addView(historyDirTextView, screenWidth, (int)EasyAndroidGUIUtil.getPixelHeightForCM(this, 0.8));

            mainView.addView(createButtonPanel(), screenWidth, (int)EasyAndroidGUIUtil.getPixelHeightForCM(this, 0.6));

            mainView.addView(createDayTable(), screenWidth, (int)EasyAndroidGUIUtil.getPixelHeightForCM(this, 2));
            mainView.addView(createItemsTable(), new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } catch (Exception e) {
            BrightSoundUtil.handleError(BrightSoundHistoryActivity.this, e, da, true);
        }
    }



    /**
     * Connects the action bar buttons to this activity. Play, pause, next and previous go to the
     * service. Both the logo and the menu button lead back to the main activity, and sleep is
     * handled by the shared utility.
     */
    private BrightSoundActionBarListener createActionBarListener() {
        return new BrightSoundActionBarListener() {

            @Override
            public void actionBarNextActionPerformed() {
                nextActionPerformed();
            }

            @Override
            public void actionBarPrevActionPerformed() {
                prevActionPerformed();
            }

            @Override
            public void actionBarLogoClicked() {
                homeActivityActionPerformed();
            }

            @Override
            public void actionBarPauseActionPerformed() {
                pauseActionPerformed();
            }

            @Override
            public void actionBarPlayActionPerformed() {
                playActionPerformed();
            }

            @Override
            public void actionBarSleepActionPerformed() {
                BrightSoundUtil.handleSleepAction(BrightSoundHistoryActivity.this, da);
            }

            @Override
            public void actionBarMenuActionPerformed() {
                homeActivityActionPerformed();
            }

            @Override
            public void actionBarHelpActionPerformed() {

            }

        };
    }

    /**
     * Creates the two-column playback table (Time, Item) and assigns it to playbackTable. The same
     * object is returned to initGUI for layout. Row height is 1.6 times the font size, for example
     * a 20 px font gives 32 px rows. The columns split the screen width 20/80, so a 1080 px screen
     * gives 216 px and 864 px.
     */
    private View createItemsTable() {
        try {
            double fontSize;
            playbackTable = new EasyAndroidTableView<PlayHistoryItem>(this, true, "Time", "Item");
            playbackTable.setSelectable(true);
            if (BrightSoundUtil.runsOnTablet(this)) {
                fontSize = EasyAndroidGUIUtil.getPixelHeightForCM(this, 0.23f);
            } else {
                fontSize = EasyAndroidGUIUtil.getPixelHeightForCM(this, 0.23f);
            }
            int rowHeight = (int) Math.round(fontSize * 1.6);
            playbackTable.setFontSizeAndRowHeight((int)Math.round(fontSize), rowHeight);
            playbackTable.setSelectionRowBackgroundColor(BrightSoundConstants.TABLE_SELECTED_ROW_BACKGROUND_COLOR);
            playbackTable.setSelectionRowForegroundColor(BrightSoundConstants.TABLE_SELECTED_ROW_FOREGROUND_COLOR);
            playbackTable.setEvenRowBackgroundColor(BrightSoundConstants.TABLE_EVEN_ROW_BACKGROUND_COLOR);
            playbackTable.setEvenRowForegroundColor(BrightSoundConstants.TABLE_EVEN_ROW_FOREGROUND_COLOR);
            playbackTable.setOddRowBackgroundColor(BrightSoundConstants.TABLE_ODD_ROW_BACKGROUND_COLOR);
            playbackTable.setOddRowForegroundColor(BrightSoundConstants.TABLE_ODD_ROW_FOREGROUND_COLOR);
            playbackTable.setHeaderRowVisible(true);
            playbackTable.setEmptySpaceBackgroundColor(BrightSoundConstants.GENERAL_BACKGROUND_COLOR);

            playbackTable.setScaleImagesToRowHeight(false);
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            float columnWeightStatus = 0.2f;
            float columnWeightTitle = 0.8f;
            playbackTable.setColumnWidth(0, (int)(screenWidth * columnWeightStatus));
            playbackTable.setColumnWidth(1, (int)(screenWidth * columnWeightTitle));
        } catch (Exception e) {
            BrightSoundUtil.handleError(BrightSoundHistoryActivity.this, e, da, true);
        }
        // If setup threw, this still returns whatever playbackTable holds at that point.
        return playbackTable;
    }

    /**
     * Creates the one-column day list with its header hidden, spanning the full screen width, and
     * styled like the playback table.
     */
    private View createDayTable() {
        try {
            double fontSize;
            dayTable = new EasyAndroidTableView<File>(this, true, "");
            dayTable.setHeaderRowVisible(false);
            dayTable.setSelectable(true);
            if (BrightSoundUtil.runsOnTablet(this)) {
                fontSize = EasyAndroidGUIUtil.getPixelHeightForCM(this, 0.23f);
            } else {
                fontSize = EasyAndroidGUIUtil.getPixelHeightForCM(this, 0.23f);
            }
            int rowHeight = (int) Math.round(fontSize * 1.6);
            dayTable.setFontSizeAndRowHeight((int)Math.round(fontSize), rowHeight);
            dayTable.setSelectionRowBackgroundColor(BrightSoundConstants.TABLE_SELECTED_ROW_BACKGROUND_COLOR);
            dayTable.setSelectionRowForegroundColor(BrightSoundConstants.TABLE_SELECTED_ROW_FOREGROUND_COLOR);
            dayTable.setEvenRowBackgroundColor(BrightSoundConstants.TABLE_EVEN_ROW_BACKGROUND_COLOR);
            dayTable.setEvenRowForegroundColor(BrightSoundConstants.TABLE_EVEN_ROW_FOREGROUND_COLOR);
            dayTable.setOddRowBackgroundColor(BrightSoundConstants.TABLE_ODD_ROW_BACKGROUND_COLOR);
            dayTable.setOddRowForegroundColor(BrightSoundConstants.TABLE_ODD_ROW_FOREGROUND_COLOR);
            dayTable.setEmptySpaceBackgroundColor(BrightSoundConstants.GENERAL_BACKGROUND_COLOR);

            dayTable.setScaleImagesToRowHeight(false);
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            dayTable.setColumnWidth(0, screenWidth);
            dayTable.addSelectionListener(new EasyAndroidTableViewSelectionListener() {

                @Override
                public void selectionChanged(SortedSet<Integer> selectedRows) {
                    // Loads the entries of the selected day's file. The "(no entries)" placeholder
                    // has a null row object and only clears the playback table.
                    updatePlaybackTable(dayTable.getRowObjectOfSelectedRow());
                }

                @Override
                public void longPress(SortedSet<Integer> selectedRows) {
                }
            });

        } catch (Exception e) {
            BrightSoundUtil.handleError(BrightSoundHistoryActivity.this, e, da, true);
        }
        return dayTable;
    }

    /**
     * Fills the playback table with one row per entry read from historyFile. The label is "artist
     * - title" when an artist is present. Otherwise it is the location with a file URL prefix and
     * an SD-card prefix stripped and three percent-escapes decoded, or "?" when both are missing.
     * Any info text is added in parentheses.
     */
    private void updatePlaybackTable(File historyFile) {
        if (historyFile == null){
            playbackTable.clearAllRows();
            return;
        }
        playbackTable.clearAllRows();
        try {
            if (BuildConfig.DEBUG){EasyAndroidLogger.debug("start historyFile = " + historyFile.getName());}
            List<PlayHistoryItem> items = PlayHistoryItem.readPlayHistoryItems(historyFile);
            for(PlayHistoryItem item : items){
                String displayName = "?";
                if (item.getArtist() != null){
                    displayName = item.getArtist() + " - " + item.getTitle();
                }else if (item.getLocation() != null){
                    displayName = item.getLocation();
                    displayName = removeLeading(displayName, "file:///");
                    displayName = removeLeading(displayName, "mnt/sdcard/");
                    displayName = displayName.replace("%20", " ");
                    displayName = displayName.replace("%5B", "[");
                    displayName = displayName.replace("%5D", "]");
                }
                if (item.getInfo() != null){
                    displayName += " (" + item.getInfo() + ")";
                }
                playbackTable.addRow(item, null, formatTime(item.getTime()), displayName);
            }
            if (BuildConfig.DEBUG){EasyAndroidLogger.debug("done historyFile = " + historyFile.getName());}
        } catch (Exception e) {
            // A read error part way through clears the rows that were already added, so a partial
            // day is never shown.
            playbackTable.clearAllRows();
            BrightSoundUtil.handleError(BrightSoundHistoryActivity.this, e, da, true);
        }
    }

    /**
     * A missing time gives an empty cell instead of an exception from the formatter.
     */
    private String formatTime(Long time) {
        if (time == null){
            return "";
        }
        return timeFormat.format(time);
    }

    private View createButtonPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setPadding(0, 0, 0, 0);

        // Its label is not set here; updateStates sets it to "Enable History" or "Disable History"
        // depending on the stored directory.
        enableDisableHistoryButton = new Button(this);
        enableDisableHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableDisableHistoryActionPerformed();
            }
        });
        panel.addView(enableDisableHistoryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        chooseHistoryDirButton = new Button(this);
        chooseHistoryDirButton.setText("Choose History Directory");
        chooseHistoryDirButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseDirActionPerformed();
            }
        });
        panel.addView(chooseHistoryDirButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        return panel;
    }

    /**
     * Acts as a toggle. When history is off, it opens the directory chooser, because enabling
     * means choosing a directory. When history is on, it stores a null directory, which disables
     * it, tells the service and refreshes the screen.
     */
    private void enableDisableHistoryActionPerformed() {
        File historyDir = null;
        try {
            historyDir = BrightSoundOptions.getHistoryDir(da);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
            return;
        }
        if (historyDir == null){
            chooseDirActionPerformed();
        }else{
            try {
                // The option is stored before the service is told, so the service is notified
                // after the new value is saved.
                BrightSoundOptions.setHistoryDir(da, null);
                broadcastHistoryChanged();
                updateStates();
            } catch (Exception e) {
                BrightSoundUtil.handleError(this, e, da, true);
            }

        }
    }

    /**
     * Opens a directory picker. A non-null choice becomes the new history directory, the service
     * is told and the screen is refreshed. A null selection changes nothing.
     */
    private void chooseDirActionPerformed() {
        EasyAndroidGUIUtil.showSelectDirDialog(this, "Choose History Directory", null, new EasyAndroidGUIUtil.FileDialogListener() {

            @Override
            public void selectActionPerformed(File selectedFile) {
                if (selectedFile == null){
                    return;
                }
                try {
                    BrightSoundOptions.setHistoryDir(da, selectedFile);
                    broadcastHistoryChanged();
                    updateStates();
                } catch (Exception e) {
                    BrightSoundUtil.handleError(BrightSoundHistoryActivity.this, e, da, true);
                }
            }
        });

    }

    /**
     * Sets an option flag through da and then starts the main activity and finishes this one, so
     * the history screen is not left on the back stack. If storing the flag fails, the error is
     * reported but navigation still happens.
     */
    private void homeActivityActionPerformed() {
        try {
            BrightSoundOptions.setAndroidBugWorkaroundIgnoreDataInIntent(da, true);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da);
        }
        Intent intentMain = new Intent(BrightSoundHistoryActivity.this, BrightSoundMainActivity.class);
        startActivity(intentMain);
        finish();
    }


    private void pauseActionPerformed(){
        // setPackage limits the intent to components of this app, so only this app's service
        // receives the playback command.
        startService(new Intent(BrightSoundService.ACTION_PAUSE).setPackage(getPackageName()));
    }

    private void nextActionPerformed(){
        startService(new Intent(BrightSoundService.ACTION_NEXT).setPackage(getPackageName()));
    }

    private void prevActionPerformed(){
        startService(new Intent(BrightSoundService.ACTION_PREV).setPackage(getPackageName()));
    }

    private void playActionPerformed(){
        startService(new Intent(BrightSoundService.ACTION_PLAY).setPackage(getPackageName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    
    /**
     * Despite the name, this sends the change to BrightSoundService through startService, not as a
     * broadcast.
     */
    private void broadcastHistoryChanged() throws Exception {
        if (BuildConfig.DEBUG){EasyAndroidLogger.debug("broadcast history changed");}
        startService(new Intent(BrightSoundService.ACTION_HISTORY_DIR_CHANGED).setPackage(getPackageName()));
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the directory each time the screen comes to the front, so the label and the day
        // list stay up to date.
        updateStates();
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the home action: it opens the main activity and finishes, instead
        // of the default back behaviour.
        homeActivityActionPerformed();
    }

    /**
     * Removes t once, and only when s starts with it; otherwise s is returned unchanged.
     */
    private String removeLeading(String s, String t) {
        if (s.startsWith(t)) {
            return s.substring(t.length());
        } else {
            return s;
        }
    }

}
