/*
 * Runs the app's main screen: it opens the database handle, reads stored options such as car mode,
 * theme and text size, and builds either a car-mode layout or a layout with a navigation drawer.
 * It then shows an audio collection in a fragment that replaces the container, starting with the
 * last accessed one. While resumed, it registers a broadcast receiver, runs a 500 ms refresh loop
 * on the fragment, and consumes a one-time "item to open" stored in the options. Menu items are
 * dispatched to the fragment or to helpers. Import and export go through the system document
 * picker, and their results return through onActivityResult keyed by request code.
 */
package de.renlezo.brightsound;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.BrightSoundTopExceptionHandler;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.ImportDataTaskListener;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItems;
import de.renlezo.brightsound.bl.OptionalEqualizer;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.model.ApplicationModel;
import de.renlezo.brightsound.model.AudioCollectionCollection;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.brightsound.service.RemoteReceiverService;
import de.renlezo.brightsound.ui.BrightSoundEqualizerActivity;
import de.renlezo.brightsound.ui.BrightSoundHistoryActivity;
import de.renlezo.brightsound.ui.BrightSoundMainFragment;
import de.renlezo.brightsound.ui.BrightSoundStyleDefinition;
import de.renlezo.brightsound.ui.BrightSoundUINewAudioCollection;
import de.renlezo.brightsound.ui.ChangeThemeDialog;
import de.renlezo.brightsound.ui.ImportXSPFListener;
import de.renlezo.brightsound.ui.SpeakUtil;
import de.renlezo.brightsound.ui.UINewAudioCollectionListener;
import de.renlezo.brightsound.ui.VersionLog;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.bl.ErrorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drawer callbacks, so drawer selections arrive in onNavigationDrawerItemSelected,
 * and the theme-dialog callback, so a confirmed theme change recreates the activity.
 */
public class BrightSoundMainActivity extends AppCompatActivity
        implements BrightSoundNavigationDrawer.NavigationDrawerCallbacks, ChangeThemeDialog.ChangeThemeListener {

    /**
     * Delay in milliseconds between two runs of the refresh runnable; at 500 the fragment's
     * updateData runs about twice a second while the activity is resumed.
     */
    protected static final long UPDATE_REQUEST_FREQUENCY = 500;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private BrightSoundNavigationDrawer navigationDrawerFragment;

    /**
     * The fragment which displays the playlist
     */
    private BrightSoundMainFragment mainFragment;

    /**
     * Static and shared across activity instances; onResume initialises it when needed, onPause
     * releases it, and other classes reach it through getSpeakUtil.
     */
    private static SpeakUtil speakUtil = new SpeakUtil();

    /**
     * Created at the end of onCreate and used by the add and new collection actions and by
     * onResume's pending-file handling, so onResume depends on onCreate having reached that
     * assignment.
     */
    private BrightSoundUINewAudioCollection uiNewAudioCollection;

    /**
     * Read once in onCreate and only handed out through getAudioCollectionCollection; it stays
     * null if reading it threw.
     */
    private AudioCollectionCollection audioCollectionCollection;

    /**
     * Static so other classes can reach it through getDataAccess; each onCreate, including one
     * triggered by recreate, replaces it with a new handle.
     */
    private static BrightSoundDA da;

    /**
     * Static flag read from the options in onCreate; it selects the layout, hides the action bar,
     * and leaves navigationDrawerFragment null, which is why drawer access elsewhere is guarded by
     * a null or carMode check.
     */
    private static boolean carMode;

    /**
     * ID of the audio collection which will be played by the next player
     */
    private Long nextAudioPlayerAudioCollectionID = null;
    /**
     * Self reference used by anonymous listeners and by the picker launches, where the code needs
     * the activity rather than the listener instance.
     */
    private Activity activity;
    /**
     * Built at field initialisation so it exists before onResume registers it; onPause unregisters
     * it, keeping the registrations paired.
     */
    private BroadcastReceiver receiver = createReceiver();
    /**
     * Rebuilt on every onResume with the single action this activity listens for.
     */
    private IntentFilter filter;

    /**
     * Request codes tell the two picker results apart in onActivityResult; a result with any other
     * code is ignored there.
     */
    private static final int REQUEST_CODE_EXPORT_DATA_URI = 101;
    private static final int REQUEST_CODE_IMPORT_DATA_URI = 102;

    /**
     * Sizing for the repeat-mode dialog: each entry image is limited to 0.6 in both width and
     * height, and text uses 20 in the DIP unit passed alongside.
     */
    private double maxImageSizeInCM = 0.6;
    private double textSizeInDIP = 20;

    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that builds the activity and the refresh runnable runs on that thread.
     */
    private Handler updateRequestTimerHandler = new Handler();
    private Runnable updateRequestTimerRunnable = createUpdateRequestTimerRunnable();

    /**
     * Marker images for the repeat-mode dialog: the entry matching the stored mode gets
     * currentItemBitmap and the other three get emptyBitmap.
     */
    private Bitmap currentItemBitmap;

    private Bitmap emptyBitmap;

    /**
     * Only stored here for other classes through its getter and setter; this class itself never
     * reads it for decisions.
     */
    private int currentAudioCollectionIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // codePosition is a static label on the top exception handler, moved forward before each
        // risky step of the lifecycle methods.
        BrightSoundTopExceptionHandler.codePosition = "onCreate:start";

        // The application context is handed to the model before the handler is installed and the
        // database is opened, so later model calls already have it.
        ApplicationModel.setApplicationContext(getApplicationContext());
        BrightSoundTopExceptionHandler.setAsDefaultExceptionHandler();

        try {
            // The database is opened before super.onCreate because the car-mode and theme options
            // read from it decide what the window looks like.
            da = new BrightSoundDA(this);
        }catch(Exception e){
            // cannot access database
            EasyAndroidGUIUtil.toast(this, "Error: Cannot access Bright Sound database!", 3000);
            // On failure the user sees a toast for 3000 ms and the activity is asked to finish.
            finish();
        }

        try {
            // If this block throws, carMode keeps its previous static value, which is false on the
            // very first start in a process.
            carMode = BrightSoundOptions.getCarMode(da);
            audioCollectionCollection = da.readAudioCollectionCollection();
            if (BuildConfig.DEBUG) {EasyAndroidLogger.debug("audioCollectionCollection: " + audioCollectionCollection);};
            if (BuildConfig.DEBUG) {EasyAndroidLogger.debug("carMode = " + carMode);};
            // Keeps the display on for as long as this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da);
        }

        super.onCreate(savedInstanceState);
        // The support action bar only exists after super.onCreate, so car mode hides it here
        // rather than earlier.
        if (carMode) {
            getSupportActionBar().hide();
        }

        try{
            // Theme and text-size style come from the stored options and are applied before
            // setContentView so the inflated views pick them up.
            BrightSoundStyleDefinition.set(this, BrightSoundOptions.getTheme(da), BrightSoundOptions.getTextSizeStyle(da));
            BrightSoundStyleDefinition.setThemeToActivity(this);
            // Both bitmaps are loaded once here and reused every time the repeat-mode dialog is
            // built.
            currentItemBitmap = EasyAndroidGUIUtil.loadImage(getResources(), R.drawable.right_transparent);
            emptyBitmap = EasyAndroidGUIUtil.loadImage(getResources(), R.drawable.empty);
        }catch(Exception e){
            BrightSoundUtil.handleError(this, e, da);
        }

        activity = this;

        // The car-mode layout has no drawer fragment, so navigationDrawerFragment is only looked
        // up and set up in the normal layout.
        if (carMode) {
            setContentView(R.layout.activity_bright_sound_main_car_mode);
        }else {
            setContentView(R.layout.activity_bright_sound_main);

            navigationDrawerFragment = (BrightSoundNavigationDrawer)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            // setUp binds the drawer fragment to the DrawerLayout from the inflated layout.
            navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        }

        try {
            BrightSoundTopExceptionHandler.codePosition = "onCreate:getLastAccessedAudioCollectionID";
            // On start the collection accessed most recently is reopened; a failure is reported
            // but the method continues so the new-collection helper is still created.
            long audioCollectionID = da.getLastAccessedAudioCollectionID();
            BrightSoundTopExceptionHandler.codePosition = "onCreate:openAudioCollection";
            openAudioCollection(audioCollectionID);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
        }


        // Built after da and the layout exist; its two listeners lead back into this activity to
        // start the player, add items and open imported collections.
        uiNewAudioCollection = new BrightSoundUINewAudioCollection(BrightSoundMainActivity.this, da, createUINewAudioCollectionListener(), createImportXSPFListener());

        BrightSoundTopExceptionHandler.codePosition = "onCreate:end";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Both branches follow the same rule: if the result has no data or no URI, a warning is
        // logged and nothing else happens.
        Uri fileUri = null;

        if (requestCode == REQUEST_CODE_EXPORT_DATA_URI) {
            if (resultData != null) {
                fileUri = resultData.getData();
            }
            if (fileUri == null) {
                EasyAndroidLogger.warn("2023-10-29: warning: selection result doesn't contain a URI");
                return;
            }
            // Export writes to the document the user created through the picker started in
            // startExportData.
            BrightSoundUtil.handleExportAction(this, da, fileUri);

        } else if (requestCode == REQUEST_CODE_IMPORT_DATA_URI) {
            if (resultData != null) {
                fileUri = resultData.getData();
            }
            if (fileUri == null) {
                EasyAndroidLogger.warn("2023-10-29: warning: selection result doesn't contain a URI");
                return;
            }
            // Import reads the chosen document; the listener shows a toast and recreates the
            // activity on success, or reports the wrapped error on failure.
            BrightSoundUtil.handleImportAction(this, da, fileUri, createImportTaskListener());
        }
    }

    /**
     * Builds the refresh loop: each run refreshes the current fragment, if any, and posts itself
     * again after UPDATE_REQUEST_FREQUENCY, so it keeps running until stopUpdateRequestThread
     * removes the pending post in onPause.
     */
    private Runnable createUpdateRequestTimerRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (mainFragment != null){
                    mainFragment.updateData();
                }

                // The repost happens even when no fragment exists yet, so the loop stays alive
                // until a fragment is shown.
                updateRequestTimerHandler.postDelayed(this, UPDATE_REQUEST_FREQUENCY);
            }
        };
    }

    /**
     * After an XSPF import the drawer list is refreshed first, then the imported collection is
     * opened by its ID.
     */
    private ImportXSPFListener createImportXSPFListener() {
        return new ImportXSPFListener(){
            @Override
            public void xspfImportFinished(long itemIDToOpen) {
                // car mode has no drawer
                if (navigationDrawerFragment != null) {
                    navigationDrawerFragment.updateItems();
                }
                openAudioCollection(itemIDToOpen);
            }
        };
    }

    /**
     * Called when an item in the navigation drawer is selected.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Car mode has no drawer, so any selection event is ignored.
        if (carMode) {
			return;
		}
        try {
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("2014-11-02: open playlist");
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The fragment gets no collection ID and position + 1, so drawer position 0 is passed
            // as 1; openAudioCollection(long) instead passes an ID and 0.
            mainFragment = BrightSoundMainFragment.newInstance(this, null, position + 1);
            fragmentManager.beginTransaction()
                    .replace(R.id.container, mainFragment)
                    .commit();
        } catch(Throwable t) {
            BrightSoundUtil.handleError(this, t, da, true);
        }
    }

    /**
     * Resolves a label to its ID, stamps that collection's last access with the current time, and
     * refreshes the drawer outside car mode; an unknown label throws, is reported, and the method
     * returns without opening anything.
     */
    private void openAudioCollection(String audioCollectionLabel){
        Long audioCollectionID = null;
        try {
            audioCollectionID = da.getIDOfAudioCollectionLabel(audioCollectionLabel);
            if (audioCollectionID == null){
                throw new Exception("There is no audio collection with label '" + audioCollectionLabel + "'");
            }
            da.setAudioCollectionLastAccess(audioCollectionID, System.currentTimeMillis());
            if (carMode == false) {
                navigationDrawerFragment.updateItems();
            }

        }catch(Exception e){
            BrightSoundUtil.handleError(this, e, da, true);
            return;
        }
        // longValue cannot fail here because a null ID was rejected above.
        openAudioCollection(audioCollectionID.longValue());
    }

    /**
     * Each call replaces the container's fragment and updates mainFragment, so menu actions and
     * the refresh loop target the newly shown collection.
     */
    public void openAudioCollection(long itemIDToOpen) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mainFragment = BrightSoundMainFragment.newInstance(this, itemIDToOpen, 0);
        fragmentManager.beginTransaction()
                .replace(R.id.container, mainFragment)
                .commit();
    }

    /**
     * Replaces the title with the custom main_action_bar view; onCreateOptionsMenu calls it each
     * time it builds the menu.
     */
    public void restoreActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = this.getLayoutInflater();
        View v = inflator.inflate(R.layout.main_action_bar, null);
        v.setPadding(0, 0, 30, 0);
        actionBar.setCustomView(v);

        try {
            // Any exception from casting or adjusting the parent is swallowed, leaving the
            // parent's default padding and insets.
            Toolbar parent = (Toolbar) v.getParent();//first get a parent

            //set padding at right side of the view
            parent.setPadding(0, 0, 30, 0);

            //no left content inset, 30 on the right side
            parent.setContentInsetsAbsolute(0, 30);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug(".");
            // The menu is only inflated when a drawer exists and is closed; in car mode the field
            // is null, so the method falls through to super and adds no items of its own.
            if (navigationDrawerFragment != null && !navigationDrawerFragment.isDrawerOpen()) {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("navigationDrawerFragment drawer not open");
                // Only show items in the action bar relevant to this screen
                // if the drawer is not showing. Otherwise, let the drawer
                // decide what to show in the action bar.
                getMenuInflater().inflate(R.menu.bright_sound_main, menu);

                try {
                    // The checkable items are initialised from the stored options and from shared
                    // state, so they show the current values each time the menu is built.
                    MenuItem item = menu.findItem(R.id.main_option_shake_and_flip_gestures);
                    boolean checked = BrightSoundOptions.getShakeAndFlipGestureEnabled(da);
                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("checked = " + checked);
                    item.setChecked(checked);

                    item = menu.findItem(R.id.main_remote_control);
                    item.setChecked(BrightSoundSharedData.isRemoteReceiverActive());

                    item = menu.findItem(R.id.main_show_path_details_in_playlist);
                    item.setChecked(BrightSoundOptions.getShowPathDetailsInPlaylist(da));
                } catch (Exception e) {
                    BrightSoundUtil.handleError(this, e, da, true);
                }
                restoreActionBar();
                return true;
            } else {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("navigationDrawerFragment drawer IS open");
            }
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Dispatch by item ID to the fragment or to helpers; IDs that match no branch fall
            // through untouched.
            if (item.getItemId() == R.id.main_play) {
                mainFragment.playActionPerformed();
            } else if (item.getItemId() == R.id.main_previous) {
                mainFragment.previousActionPerformed();
            } else if (item.getItemId() == R.id.main_next) {
                mainFragment.nextActionPerformed();
            } else if (item.getItemId() == R.id.main_pause) {
                mainFragment.pauseActionPerformed();
            } else if (item.getItemId() == R.id.main_quit) {
                quitActionPerformed();
            } else if (item.getItemId() == R.id.main_import) {
                startImportData();
            } else if (item.getItemId() == R.id.main_export) {
                startExportData();
            } else if (item.getItemId() == R.id.main_equalizer) {
                equalizerActionPerformed();
            } else if (item.getItemId() == R.id.main_history) {
                startActivity(createIntent(this, BrightSoundHistoryActivity.class));
            } else if (item.getItemId() == R.id.main_sleep) {
                BrightSoundUtil.handleSleepAction(this, da);
            } else if (item.getItemId() == R.id.main_add_audio_collection) {
                addAudioCollectionActionPerformed();
            } else if (item.getItemId() == R.id.main_about) {
                aboutActionPerformed();
            } else if (item.getItemId() == R.id.main_send_feedback) {
                BrightSoundUtil.sendMailToDeveloper(this, da);
            } else if (item.getItemId() == R.id.main_open_web_site) {
                BrightSoundUtil.openWebSite(this);
            } else if (item.getItemId() == R.id.main_version_log) {
                showVersionLogActionPerformed();
            } else if (item.getItemId() == R.id.main_loop_mode) {
                setLoopAndStopModeActionPerformed();
            } else if (item.getItemId() == R.id.main_edit_properties) {
                editCurrentSongPropertiesActionPerformed();
            } else if (item.getItemId() == R.id.main_sort) {
                // Sort and randomize share one fragment method and differ only in the order type
                // passed.
                mainFragment.orderActionPerformed(AudioCollection.OrderType.PathArtistTitle);
            } else if (item.getItemId() == R.id.main_randomize_order) {
                mainFragment.orderActionPerformed(AudioCollection.OrderType.Randomize);
            } else if (item.getItemId() == R.id.main_change_theme) {
                changeThemeActionPerformed();
            } else if (item.getItemId() == R.id.main_remote_control) {
                startRemoteControl(item);
            } else if (item.getItemId() == R.id.main_option_shake_and_flip_gestures) {
                toggleOptionShakeAndFlipGesturesEnabled(item);
            } else if (item.getItemId() == R.id.main_show_path_details_in_playlist) {
                toggleOptionShowPathDetailsInPlaylist(item);
            } else if (item.getItemId() == R.id.main_export_playlist) {
                exportPlaylistActionPerformed(this, da);
            } else if (item.getItemId() == R.id.main_copy_all_to_clipboard) {
                // The clipboard actions only run when a fragment is shown; without one the
                // selection has no effect.
                if (mainFragment != null){
                    mainFragment.copyPlaylistToClipboardActionPerformed();
                }
            } else if (item.getItemId() == R.id.main_paste_from_clipboard) {
                if (mainFragment != null){
                    mainFragment.pastePlaylistFromClipboardActionPerformed();
                }
            }
        } catch (Exception e) {
            // Errors from any action are reported, and super.onOptionsItemSelected is still called
            // for every item, its result being returned.
            BrightSoundUtil.handleError(this, e, da, true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the user pick where to create an XML document, suggesting a name built from the
     * application label, an underscore, a timestamp and ".xml"; the result returns with
     * REQUEST_CODE_EXPORT_DATA_URI.
     */
    private void startExportData() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        intent.putExtra(Intent.EXTRA_TITLE, BrightSoundUtil.getApplicationLabel() + "_"+ BrightSoundUtil.createTimeStamp() + ".xml");
        activity.startActivityForResult(intent, REQUEST_CODE_EXPORT_DATA_URI);
    }

    /**
     * Lets the user pick an existing openable XML document; the result returns with
     * REQUEST_CODE_IMPORT_DATA_URI.
     */
    private void startImportData() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        activity.startActivityForResult(intent, REQUEST_CODE_IMPORT_DATA_URI);
    }

    private void addAudioCollectionActionPerformed() {
        // ADD mode here, whereas newAudioCollectionActivityActionPerformed uses NEW mode with the
        // same error handler.
        uiNewAudioCollection.newAudioCollectionActionPerformed(BrightSoundUINewAudioCollection.Mode.ADD, createVirtualFileErrorHandler());
    }

    private void exportPlaylistActionPerformed(Activity activity, BrightSoundDA da) {
        // Only delegates when a fragment is shown; otherwise the menu action has no effect.
        if (mainFragment != null){
            mainFragment.exportPlaylistActionPerformed();
        }
    }

    /**
     * The stored value, not the menu item's check state, is the source of truth; for example a
     * stored false is written back as true and the item is checked.
     */
    private void toggleOptionShakeAndFlipGesturesEnabled(MenuItem item) {
        try {
            boolean checked = BrightSoundOptions.getShakeAndFlipGestureEnabled(da);
            boolean newValue = !checked;
            BrightSoundOptions.setShakeAndFlipGestureEnabled(da, newValue);
            item.setChecked(newValue);
        }catch (Exception e){
            BrightSoundUtil.handleError(this, e, da, true);
        }
    }

    /**
     * Same toggle pattern as the gestures option, followed by a list refresh so the playlist
     * redraws with or without path details.
     */
    private void toggleOptionShowPathDetailsInPlaylist(MenuItem item) {
        try {
            boolean checked = BrightSoundOptions.getShowPathDetailsInPlaylist(da);
            boolean newValue = !checked;
            BrightSoundOptions.setShowPathDetailsInPlaylist(da, newValue);
            item.setChecked(newValue);
            if (mainFragment != null){
                mainFragment.updateList();
            }
        }catch (Exception e){
            BrightSoundUtil.handleError(this, e, da, true);
        }
    }

    private void changeThemeActionPerformed() {
        try {
            // This activity is passed as the listener, so closing the dialog calls
            // changeThemeDialogClosed.
            ChangeThemeDialog dialog = new ChangeThemeDialog(BrightSoundMainActivity.this, da, this);
            dialog.show();
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
        }
    }

    /**
     * On success a toast stays for 5000 ms and the activity is recreated so all data is reloaded;
     * a failure is wrapped with the message "Import data failed".
     */
    private ImportDataTaskListener createImportTaskListener() {
        return new ImportDataTaskListener() {

            @Override
            public void importTaskFinished() {
                EasyAndroidGUIUtil.toast(activity, "The data import has finished successfully", 5000);
                restart();
            }

            @Override
            public void importTaskFailed(Exception e) {
                BrightSoundUtil.handleError(BrightSoundMainActivity.this, new Exception("Import data failed", e), da, true);
            }
        };
    }

    private void editCurrentSongPropertiesActionPerformed() {
        try {
            BrightSoundUtil.editCurrentSongPropertiesActionPerformed(BrightSoundMainActivity.this);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
        }
    }

    private void showVersionLogActionPerformed() {
        try {
            VersionLog.showVersionLog(this, da);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
        }
    }

    private void equalizerActionPerformed() {
        // The equalizer activity is only started when OptionalEqualizer reports support; otherwise
        // a message dialog is shown.
        if (OptionalEqualizer.isEqualizerSupported()) {
            startActivity(createIntent(this, BrightSoundEqualizerActivity.class));
        }else{
            EasyAndroidGUIUtil.showMessageDialog(this, "Equalizer not supported", "Sorry! The equalizer is only available in Android 2.3 and above.");
        }
    }

    /**
     * Builds an explicit intent for one of this app's activities and limits it to this app's
     * package.
     */
    private Intent createIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    private void aboutActionPerformed() {
        // Both version strings stay "?" when the package info cannot be read, and any lookup error
        // is ignored.
        String version = "?";
        String versionCode = "?";
        PackageInfo packageInfo = null;
        try{
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }catch(Exception e){
            //Ignore
        }
        if (packageInfo != null){
            versionCode = "" + packageInfo.versionCode;
            version = packageInfo.versionName;
        }
        EasyAndroidGUIUtil.showMessageDialog(
                this, "About",
                "BrightSound\n\n" +
                "Version " + version + " (" + versionCode + ")\n\n" +
                "2011-2016 created by Alex Sample\n\n" +
                "(This app contains the library \"Jaudiotagger\", \"drag-sort-listview\" and \"The Java CIFS Client Library\" which are licensed under LGPL)");
    }

    private void quitActionPerformed() {
        // Quitting sends the quit action to the playback service, moves to the home screen, and
        // then finishes this activity.
        startService(new Intent(BrightSoundService.ACTION_QUIT).setPackage(getPackageName()));
        EasyAndroidUtil.goToHomeScreen(activity);
        finish();
    }

    /**
     * startPlayer resolves the label, remembers the ID in nextAudioPlayerAudioCollectionID, and
     * asks the service to assert that collection; the collection is opened later, when the
     * service's finished broadcast reaches onInternalBroadcastReceive.
     */
    private UINewAudioCollectionListener createUINewAudioCollectionListener(){
        return new UINewAudioCollectionListener(){
            @Override
            public void startPlayer(String labelToSet){
                try {
                    Long audioCollectionID = da.getIDOfAudioCollectionLabel(labelToSet);
                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("id = " + audioCollectionID);
                    // An unknown label throws, so no ID is remembered and the service is not
                    // asked.
                    if (audioCollectionID == null){
                        throw new Exception("Unknown label: '" + labelToSet + "'");
                    }
                    nextAudioPlayerAudioCollectionID = audioCollectionID;
                    if (navigationDrawerFragment != null) {
                        navigationDrawerFragment.updateItems();
                    }
                    BrightSoundService.startActionAssertCurrentAudioCollection(activity, audioCollectionID);
                } catch (Exception e){
                    BrightSoundUtil.handleError(activity, e, da, true);
                }
            }
            @Override
            public void addAudioCollection(AudioCollection audioCollection, InternalPlaylistAudioItems items){
                // Items are forwarded to the fragment only when one is shown; otherwise they are
                // dropped.
                if (mainFragment != null){
                    mainFragment.addToAudioCollecitonActionPerformed(audioCollection, items);
                }
            }
        };
    }

    /**
     * Reacts only to the finished broadcast for asserting a collection, which is the only action
     * registered in onResume. With no pending ID it returns, so broadcasts not preceded by
     * startPlayer are ignored. Otherwise it stamps the last access, opens the collection, closes
     * the drawer, and clears the ID so a repeated broadcast does not reopen it.
     */
    private void onInternalBroadcastReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                if (BuildConfig.DEBUG) {EasyAndroidLogger.debug("intent.getAction() = '" + intent.getAction() + "'");};
                if ("de.renlezo.brightsound.brightsoundhomeactivity.service.ASSERT_AUDIO_COLLECTION_FINISHED".equals(intent.getAction())) {
                    if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: received 'ACTION_ASSERT_AUDIO_COLLECTION_FINISHED'");
                    if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: onInternalBroadcastReceive. ID = " + this.nextAudioPlayerAudioCollectionID);
                    try {
                        if (this.nextAudioPlayerAudioCollectionID == null) {
                            return;
                        }
                        long now = System.currentTimeMillis();
                        if (BuildConfig.DEBUG) {EasyAndroidLogger.debug("setting update time of ID " + this.nextAudioPlayerAudioCollectionID + " to " + now + "(" + BrightSoundUtil.formatTimestamp(now) + ")");};
                        da.setAudioCollectionLastAccess(this.nextAudioPlayerAudioCollectionID, now);
                        if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: onInternalBroadcastReceive. set update time of audio collection to now. Now starting playernactivity");
                        openAudioCollection(this.nextAudioPlayerAudioCollectionID.longValue());
                        closeNavigationalDrawer();
                        // The ID is cleared last, so if any step above throws the ID stays pending
                        // and the next broadcast tries again.
                        this.nextAudioPlayerAudioCollectionID = null;
                    } catch (Exception e) {
                        BrightSoundUtil.handleError(this, e, da, true);
                    }
                }
            } else {
                // A null intent only produces a 2000 ms toast.
                EasyAndroidGUIUtil.toast(this, "onInternalBroadcastReceive (intent empty)", 2000);
            }
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
        }
    }

    private void closeNavigationalDrawer(){
        // The null check covers car mode, where the drawer fragment is never set.
        if (navigationDrawerFragment != null){
            navigationDrawerFragment.closeDrawer();
        }
    }

    /**
     * The receiver only forwards to onInternalBroadcastReceive, keeping the handling logic in this
     * class's own methods.
     */
    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onInternalBroadcastReceive(context, intent);
            }
        };
    }

    /**
     * Public entry for creating a collection in NEW mode; onResume also calls it when the database
     * holds no collections.
     */
    public void newAudioCollectionActivityActionPerformed(){
        uiNewAudioCollection.newAudioCollectionActionPerformed(BrightSoundUINewAudioCollection.Mode.NEW, createVirtualFileErrorHandler());
    }

    /**
     * Routes all four error variants to handleError with the flag set to true; message-only
     * variants are wrapped in a new Exception, and handleUserError(message, e) passes only the
     * exception.
     */
    private ErrorHandler createVirtualFileErrorHandler() {
        return new ErrorHandler() {
            @Override
            public void handleUserError(String message) {
                BrightSoundUtil.handleError(BrightSoundMainActivity.this, new Exception(message), da, true);
            }
            @Override
            public void handleUserError(String message, Exception e) {
                BrightSoundUtil.handleError(BrightSoundMainActivity.this, e, da, true);
            }
            @Override
            public void handleProgramError(Exception e) {
                BrightSoundUtil.handleError(BrightSoundMainActivity.this, e, da, true);
            }
            @Override
            public void handleProgramError(String message, Exception e) {
                BrightSoundUtil.handleError(BrightSoundMainActivity.this, new Exception(message, e), da, true);
            }
        };
    }

    @Override
    protected void onResume(){
        // The application context is set again on each resume, before anything else runs.
        ApplicationModel.setApplicationContext(getApplicationContext());
        if (BuildConfig.DEBUG) {EasyAndroidLogger.debug("on resume");};
        BrightSoundTopExceptionHandler.codePosition = "onResume:super.onResume()";
        super.onResume();
        BrightSoundTopExceptionHandler.codePosition = "onResume:start";
        try{
            BrightSoundTopExceptionHandler.codePosition = "onResume:setActivityRunning";
            // Marks the activity as running in shared data; onPause sets it back to false.
            BrightSoundSharedData.setActivityRunning(true);
            filter = new IntentFilter();
            filter.addAction("de.renlezo.brightsound.brightsoundhomeactivity.service.ASSERT_AUDIO_COLLECTION_FINISHED");
            // Registered on every resume and unregistered in onPause, so at most one registration
            // is active at a time.
            registerReceiver(receiver, filter);
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("on resume: startUpdateRequestThread");
            // Starts the refresh loop with a delay of 0, so the first update runs at the next turn
            // of the message loop.
            startUpdateRequestThread();

            BrightSoundTopExceptionHandler.codePosition = "onResume:isGooglePlayServicesAvailable";

            if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: onResume: receiver registered");
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("receiver registered");

            BrightSoundTopExceptionHandler.codePosition = "onResume:getMainActivityParameterItemToOpen";
            // The pending item and its type are read, then cleared immediately, so the item is
            // handled at most once even if a later step fails.
            String fileToOpenName = BrightSoundOptions.getMainActivityParameterItemToOpen(da);
            BrightSoundOptions.ItemToOpenType itemToOpenType = BrightSoundOptions.getHomeActivityParameterTypeToOpen(da);
            BrightSoundOptions.setMainActivityParameterItemToOpen(da, null, null);
            BrightSoundTopExceptionHandler.codePosition = "onResume:isAndroidBugWorkaroundIgnoreDataInIntent";
            // When the workaround flag is set, the pending item is discarded for this resume; the
            // flag is reset to false after the check, so it affects only one resume.
            if (!BrightSoundOptions.isAndroidBugWorkaroundIgnoreDataInIntent(da)) {
                File fileToOpen = null;
                if (fileToOpenName != null) {
                    fileToOpen = new File(fileToOpenName);
                    if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: file to open set via work around with DB (onResume)");
                }
                if (fileToOpen != null) {
                    if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: file to open (onResume): " + fileToOpen.getAbsolutePath() + "'");
                    // IMPORT_BPM_PLAYLIST imports the file as a playlist; any other type,
                    // including null, opens it as a file.
                    if (itemToOpenType != null && itemToOpenType == BrightSoundOptions.ItemToOpenType.IMPORT_BPM_PLAYLIST) {
                        uiNewAudioCollection.handleImportBPMPlaylistFileAction(fileToOpen);
                    } else {
                        uiNewAudioCollection.handleOpenFileAction(fileToOpen);
                    }
                } else {
                    if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: file to open null (onResume)");
                }
            } else {
                if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(this, "BrightSoundHomeActivity: isAndroidBugWorkaroundIgnoreDataInIntent was true");
            }
            BrightSoundOptions.setAndroidBugWorkaroundIgnoreDataInIntent(da, false);
            BrightSoundTopExceptionHandler.codePosition = "onResume:showVersionLogIfNewVersion";
            // Shows the version log only when VersionLog reports a new version.
            showVersionLogIfNewVersion();
        }catch(Throwable e){
            BrightSoundUtil.handleError(this, e, da, false);
        }

        BrightSoundTopExceptionHandler.codePosition = "onResume:getAllAudioCollections";
        try{
            // With no collections stored, each resume starts the new-collection flow, which is
            // what prompts the user on the first launch.
            if (da.getAllAudioCollections().isEmpty()){
                newAudioCollectionActivityActionPerformed();
            }
        }catch(Throwable e){
            BrightSoundUtil.handleError(this, e, da, false);
        }

        // Re-initialised on each resume because onPause releases it.
        speakUtil.initIfNecessary(this);
        BrightSoundTopExceptionHandler.codePosition = "onResume:end";
    }

    /**
     * Shows the log and then saves the current version, so the next check reports no new version;
     * any failure is only logged as a warning.
     */
    private void showVersionLogIfNewVersion() {
        try {
            boolean newVersion = VersionLog.isNewVersion(this);
            if (newVersion) {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("it is a new version");
                VersionLog.showVersionLog(this, da);
                VersionLog.saveCurrentVersionInfo(this);
            } else {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("not new version");
            }
        }catch (Exception e){
            BrightSoundUtil.logWarning(this, e);
        }
    }

    private void startUpdateRequestThread() {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("start update request timer");
        // Posting with delay 0 starts the self-rescheduling runnable built in
        // createUpdateRequestTimerRunnable.
        updateRequestTimerHandler.postDelayed(updateRequestTimerRunnable, 0);
    }

    @Override
    protected void onPause(){
        // Teardown mirrors onResume: clear the running flag, unregister the receiver, stop the
        // refresh loop, and release speech; super.onPause runs after the try block either way.
        try {
            BrightSoundSharedData.setActivityRunning(false);
			unregisterReceiver(receiver);
            stopUpdateRequestThread();
            speakUtil.release();
        } catch (Exception e){
            BrightSoundUtil.handleError(this, e, da, true);
        }
        super.onPause();
    }

    private void stopUpdateRequestThread() {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("stop update request timer");
        // Removes pending posts of the runnable, which ends the loop because only a run posts the
        // next one.
        updateRequestTimerHandler.removeCallbacks(updateRequestTimerRunnable);
    }

    public void restart() {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("bsd-cm:restart: calling recreate");
        // recreate rebuilds the activity, so onCreate runs again and reloads theme, options and
        // the last accessed collection.
        recreate();
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("bsd-cm:restart: called recreate");
    }

    public void updateAfterCurrentAudioCollectionDelete() {
        // After the shown collection is deleted, the whole activity is rebuilt rather than
        // patching the fragment.
        restart();
    }

    /**
     * Builds four entries and marks the one for the stored mode; for example, if the stored mode
     * is REPEAT_CURRENT, only the second entry gets currentItemBitmap. The selection is mapped
     * back to a mode by its label, so the strings in the entries and in okActionPerformed must
     * stay identical.
     */
    private void setLoopAndStopModeActionPerformed() {
        try {
            BrightSoundOptions.RepeatAndStopMode repeatAndStopModeCurrent = BrightSoundOptions.getRepeatAndStopMode(da);
            List<Pair<Bitmap, String>> entries = new ArrayList<>();
            entries.add(new Pair<>(repeatAndStopModeCurrent == BrightSoundOptions.RepeatAndStopMode.REPEAT_ALL ? currentItemBitmap : emptyBitmap, "Repeat playlist"));
            entries.add(new Pair<>(repeatAndStopModeCurrent == BrightSoundOptions.RepeatAndStopMode.REPEAT_CURRENT ? currentItemBitmap : emptyBitmap, "Repeat current title"));
            entries.add(new Pair<>(repeatAndStopModeCurrent == BrightSoundOptions.RepeatAndStopMode.PLAY_ALL_ONCE ? currentItemBitmap : emptyBitmap, "Stop after playlist"));
            entries.add(new Pair<>(repeatAndStopModeCurrent == BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE ? currentItemBitmap : emptyBitmap, "Stop after current title"));
            EasyAndroidGUIUtil.showSelectImageAndStringDialog(
                    this,
                    "Choose Repeat and Stop Mode",
                    entries, maxImageSizeInCM, maxImageSizeInCM, textSizeInDIP, EasyAndroidGUIUtil.SizeUnit.DIP, new EasyAndroidGUIUtil.SelectStringDialogListener() {
                        @Override
                        public void okActionPerformed(String selectedEntry) {
                            if ("Repeat playlist".equals(selectedEntry)){
                                setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.REPEAT_ALL);
                            }else if ("Repeat current title".equals(selectedEntry)){
                                setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.REPEAT_CURRENT);
                            }else if ("Stop after playlist".equals(selectedEntry)){
                                setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.PLAY_ALL_ONCE);
                            }else if ("Stop after current title".equals(selectedEntry)){
                                setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE);
                            }
                        }

                        @Override
                        public void cancelActionPerformed() {
                        }
                    }
            );
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
            return;
        }
    }

    private void setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode repeatAndStopModeNew) {
        try {
            // The confirmation toast is shown only when storing the mode succeeds; a failure is
            // reported and the method returns.
            BrightSoundOptions.setRepeatAndStopMode(repeatAndStopModeNew, da);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
            return;
        }
        EasyAndroidGUIUtil.toast(this, "Repeat and Stop Mode set", 2000);
    }

    @Override
    public void changeThemeDialogClosed(boolean changedTheme){
        // The activity is recreated only when the dialog reports that the theme changed.
        if (changedTheme) {
            restart();
        }
    }

    private void startRemoteControl(MenuItem item) {
        // Toggles the remote receiver service based on the shared active flag; the menu item's
        // check state is set right after the start or stop request, not after the service
        // confirms.
        if (BrightSoundSharedData.isRemoteReceiverActive()){
            Intent intent = new Intent(activity, RemoteReceiverService.class);
            intent.putExtra("command", "stop");
            startService(intent);
            item.setChecked(false);
            EasyAndroidGUIUtil.showMessageDialog(this, "Remote Control Disabled", "Remote control disabled.");

        } else{
            Intent intent = new Intent(activity, RemoteReceiverService.class);
            intent.putExtra("command", "start");

            // The fixed port is sent to the service as an extra and shown to the user together
            // with the address returned by getIPAddress(true).
            int port = 63636;
            intent.putExtra("port", port);
            startService(intent);

            String ipAddress = BrightSoundUtil.getIPAddress(true);
            item.setChecked(true);
            EasyAndroidGUIUtil.showMessageDialog(this, "Remote Control Enabled", "Now the app can be remote controlled by another device.\nIP-Address: " + ipAddress +"\nPort: " + port);
        }
    }

    private void test2ActionPerformed() {
        // Sends the stop command to the remote receiver service and confirms it with a dialog.
        Intent intent = new Intent(activity, RemoteReceiverService.class);
        intent.putExtra("command", "stop");
        startService(intent);
        EasyAndroidGUIUtil.showMessageDialog(this, "Remote Receiver Service stopped", "stopped.");
    }

    private void testActionPerformed() {
    }

    /**
     * Builds a notification with a custom RemoteViews layout: tapping it reopens this activity
     * with title and text extras, and each button sends a service action through an explicit
     * package-limited intent.
     */
    private void testCreateCustomNotification(){
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.playback_notification);
        Intent intent = new Intent(this, BrightSoundMainActivity.class);
        intent.putExtra("title", "(title)");
        intent.putExtra("text", "(text)");
        intent.setPackage(this.getPackageName());
        // FLAG_IMMUTABLE gives the PendingIntent the mutability flag that newer Android versions
        // demand, and FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setTicker("ticker text...ticker text...ticker text...ticker text...ticker text...ticker text...ticker text...ticker text...ticker text...ticker text...ticker text...")
                .setAutoCancel(true)
                .setContentIntent(pIntent)
                .setContent(views);

        if (BrightSoundSharedData.getCurrentCoverArt() != null) {
            views.setImageViewBitmap(R.id.imagenotileft, BrightSoundSharedData.getCurrentCoverArt());
        }

        views.setTextViewText(R.id.playback_notification_main_text, "(Custom Notification Text)");


        Intent closeIntent = createIntent(this, BrightSoundService.ACTION_QUIT);
        // All four service PendingIntents use request code 0, but their actions differ, so each
        // resolves to a distinct PendingIntent.
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_close, closePendingIntent);

        Intent prevIntent = createIntent(this, BrightSoundService.ACTION_PREV);
        PendingIntent prevPendingIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_previous, prevPendingIntent);

        Intent nextIntent = createIntent(this, BrightSoundService.ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_next, nextPendingIntent);

        Intent togglePlayPauseIntent = createIntent(this, BrightSoundService.ACTION_TOGGLE_PLAY_PAUSE);
        PendingIntent togglePlayPausePendingIntent = PendingIntent.getService(this, 0, togglePlayPauseIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.playback_notification_play_or_pause, togglePlayPausePendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses notification ID 0, so posting again replaces the earlier notification.
        manager.notify(0, builder.build());
    }

    /**
     * Overload for service actions: builds an implicit intent for the action and limits it to this
     * app's package.
     */
    private Intent createIntent(Context context, String action){
        Intent result = new Intent(action);
        result.setPackage(context.getPackageName());
        return result;
    }

    public static boolean isCarMode(){
        return carMode;
    }

    /**
     * Returns the handle from the most recent onCreate; it is null until an onCreate has run.
     */
    public static BrightSoundDA getDataAccess(){
        return da;
    }

    public AudioCollectionCollection getAudioCollectionCollection() {
        return audioCollectionCollection;
    }

    public int getCurrentAudioCollectionIndex() {
        return currentAudioCollectionIndex;
    }

    public void setCurrentAudioCollectionIndex(int value){
        this.currentAudioCollectionIndex = value;
    }

    /**
     * Offers the collection labels in last-access order; choosing one opens it by label, which
     * also stamps its access time. A null selection and cancel change nothing.
     */
    public void searchCollectionActionPerformed() {
        List<String> labels;
        try {
            labels = da.getAudioCollectionLabelsOrderedByLastAccess();
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
            return;
        }
        EasyAndroidGUIUtil.showSelectStringDialogDefaultTextSize(this, "Search Audio Collection", labels, true, false, true, new EasyAndroidGUIUtil.SelectStringDialogListener(){
            @Override
            public void okActionPerformed(String selectedItem){
                if (selectedItem == null) return;
                openAudioCollection(selectedItem);
            }
            @Override
            public void cancelActionPerformed(){
            }
        });
    }

    /**
     * Returns the shared instance that onResume initialises and onPause releases.
     */
    public static SpeakUtil getSpeakUtil(){
        return speakUtil;
    }
}
