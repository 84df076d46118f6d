/*
 * Runs background audio playback for the current audio collection as a sticky service.
 * onStartCommand reloads the last accessed collection and sends each command intent to its play,
 * pause, next, seek or option handler. Playing an item resets one shared media player, sets the
 * state to PREPARING and buffers the current and following URIs. The player's prepared, completion
 * and error callbacks then start playback under audio focus, move on to the next item, or reset
 * the player. A polling thread calls updateStatus every 1 or 10 seconds to broadcast and store the
 * position, enforce the sleep time and stop the service once it has been idle too long.
 */
package de.renlezo.brightsound.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.BrightSoundTopExceptionHandler;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.EqualizerPreset;
import de.renlezo.brightsound.bl.EqualizerPresetItem;
import de.renlezo.brightsound.bl.EventLog;
import de.renlezo.brightsound.bl.EventType;
import de.renlezo.brightsound.bl.MediaStoreDA;
import de.renlezo.brightsound.bl.NameNormalizer;
import de.renlezo.brightsound.bl.OptionalEqualizer;
import de.renlezo.brightsound.bl.PlayHistory;
import de.renlezo.brightsound.bl.ShakeAndFlipEventListener;
import de.renlezo.brightsound.bl.bufferedmedia.BrightSoundBufferingListener;
import de.renlezo.brightsound.bl.bufferedmedia.BrightSoundMediaPlayer;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.model.ApplicationModel;
import de.renlezo.brightsound.ui.BrightSoundEventLogWidget;
import de.renlezo.brightsound.ui.BrightSoundSmallWidget;
import de.renlezo.brightsound.ui.BrightSoundWidget4x1;
import de.renlezo.brightsound.ui.BrightSoundWidget4x2;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.bl.MediaPlayerWithState;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.bl.EasyDurationNode;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.Pair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The service is itself the player's completion, prepared and error listener and the
 * MusicFocusable target. The same instance therefore receives the playback callbacks and the focus
 * changes that AudioFocusHelper relays, and all of them act on the fields below.
 */
public class BrightSoundService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MusicFocusable {

    /**
     * Left and right volume used while another app holds focus but allows ducking. Once full focus
     * returns, configAndStartMediaPlayer puts back the preset's left/right balance.
     */
    private static final float DUCK_VOLUME = 0.1f;
    /**
     * Passed to the EventLog constructor as its retention in seconds and its enable flag.
     */
    private static final long EVENT_LOG_SECONDS_TO_KEEP = 10L;
    private static final boolean EVENT_LOG_ENABLED = false;
    /**
     * Grace period after a sleep time has passed. playActionPerformed renews a repeating sleep
     * timer only if play is pressed within these 5 minutes (300000 ms); later than that, it clears
     * the timer.
     */
    private static final long MAXIMUM_PAUSE_TIME_TO_SLEEP_AGAIN_IN_MILLIS = 5 * 60 * 1000L;
    /**
     * Wait between ticks of ServiceMainThread: 1 second while BrightSoundSharedData reports a
     * running activity, 10 seconds otherwise. Every tick broadcasts the status and may write the
     * position to the database.
     */
    private static final long UPDATE_TIME_DELAY_IN_MILLIS_IF_ACTIVTIY_IS_RUNNING = 1000L;
    private static final long UPDATE_TIME_DELAY_IN_MILLIS_IF_ACTIVTIY_IS_NOT_RUNNING = 1000L * 10L;
    /**
     * Minimum gap between position writes made from sendCurrentStatusInfo. Pausing and explicit
     * seeks write at once, whatever this gap.
     */
    private static final long WRITE_STATUS_TO_DB_TIME_INTERVAL_IN_MILLIS = 1000L * 10L;
    /**
     * Intent extra keys read by onStartCommand and its handlers. The seek position is an int in
     * milliseconds, the item index is an int that defaults to 0, and the equalizer preset is a
     * Serializable EqualizerPreset.
     */
    public static final String EXTRA_NAME_SEEK_POS_IN_MILLIS = "seekPosInMillis";
    public static final String EXTRA_NAME_ITEM_INDEX = "itemIndex";
    private static final String EXTRA_NAME_ASSERT_AUDIO_COLLECTION_ID = "assertAudioCollectionID";
    public static final String EXTRA_NAME_EQUALIZER_PRESET = "equalizerPreset";

    /**
     * Prefix for every action string. A command only reaches its branch in onStartCommand if it
     * carries exactly one of these prefixed strings.
     */
    private static final String PACKAGE_NAME = BrightSoundUtil.getMainPackageName();

    public static final String ACTION_PLAY = PACKAGE_NAME + ".service.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE_NAME + ".service.action.PAUSE";
    public static final String ACTION_CANCEL_BUFFERING = PACKAGE_NAME + ".service.action.CANCEL_BUFFERING";
    public static final String ACTION_TOGGLE_PLAY_PAUSE = PACKAGE_NAME + ".service.action.TOGGLE_PLAY_PAUSE";
    public static final String ACTION_NEXT = PACKAGE_NAME + ".service.action.NEXT";
    public static final String ACTION_PREV = PACKAGE_NAME + ".service.action.PREV";
    public static final String ACTION_SEEK_MINUS_10_SECONDS = PACKAGE_NAME + ".service.action.SEEK_MINUS_10_SECONDS";
    public static final String ACTION_SEEK_PLUS_10_SECONDS = PACKAGE_NAME + ".service.action.SEEK_PLUS_10_SECONDS";
    public static final String ACTION_SET_ITEM_INDEX = PACKAGE_NAME + ".service.action.ACTION_SET_ITEM_INDEX";
    public static final String ACTION_SEEK = PACKAGE_NAME + ".service.action.SEEK";
    /**
     * Private: only startActionAssertCurrentAudioCollection sends this action, always together
     * with the collection ID extra.
     */
    private static final String ACTION_ASSERT_CURRENT_AUDIO_COLLECTION = PACKAGE_NAME + ".service.action.ACTION_ASSERT_CURRENT_AUDIO_COLLECTION";
    public static final String ACTION_QUIT = PACKAGE_NAME + ".service.action.QUIT";
    public static final String ACTION_REFRESH = PACKAGE_NAME + ".service.action.REFRESH";
    public static final String ACTION_EQUALIZER_CHANGED = PACKAGE_NAME + ".service.action.EQUALIZER_CHANGED";
    public static final String ACTION_HISTORY_DIR_CHANGED = PACKAGE_NAME + ".service.action.HISTORY_DIR_CHANGED";
    public static final String ACTION_SLEEP_OPTIONS_CHANGED = PACKAGE_NAME + ".service.action.SLEEP_OPTIONS_CHANGED";
    public static final String ACTION_SET_REPEAT_AND_STOP_MODE_TO_STOP_AFTER_CURRENT_TITLE = PACKAGE_NAME + ".service.action.SET_REPEAT_AND_STOP_MODE_TO_STOP_AFTER_CURRENT_TITLE";
    public static final String ACTION_LOG_WIDGET_NEXT_EVENT_TYPE = PACKAGE_NAME + ".service.action.LOG_WIDGET_NEXT_EVENT_TYPE";
    public static final String ACTION_LOG_WIDGET_PREV_EVENT_TYPE = PACKAGE_NAME + ".service.action.LOG_WIDGET_PREV_EVENT_TYPE";
    public static final String ACTION_LOG_WIDGET_SAVE_LOG = PACKAGE_NAME + ".service.action.LOG_WIDGET_SAVE_LOG";
    public static final String ACTION_REQUEST_UPDATE_STATUS = PACKAGE_NAME + ".service.action.REQUEST_UPDATE_STATUS";

    /**
     * Labels attached to EventLog entries written by the matching callbacks. The public one is
     * meant for code outside this class.
     */
    private static final EventType EVENT_TYPE_HANDLE_MESSAGE = new EventType("HandleMessage");
    private static final EventType EVENT_TYPE_ON_START_COMMAND = new EventType("onStartCommand");
    private static final EventType EVENT_TYPE_ON_CREATE = new EventType("onCreate");
    private static final EventType EVENT_TYPE_ON_SHAKE = new EventType("onShake");
    private static final EventType EVENT_TYPE_ON_FLIP = new EventType("onFlip");
    private static final EventType EVENT_TYPE_ON_COMLETION = new EventType("onCompletion");
    private static final EventType EVENT_TYPE_ON_PREPARED = new EventType("onPrepared");
    private static final EventType EVENT_TYPE_SEND_CURRENT_STATUS_INFO = new EventType("sendCurrentStatusInfo");
    private static final EventType EVENT_TYPE_ON_ERROR = new EventType("onError");
    private static final EventType EVENT_TYPE_ON_GAINED_AUDIO_FOCUS = new EventType("onGainedAudioFocus");
    private static final EventType EVENT_TYPE_ON_LOST_AUDIO_FOCUS = new EventType("onLostAudioFocus");
    private static final EventType EVENT_TYPE_ON_DESTROY = new EventType("onDestroy");
    private static final EventType EVENT_TYPE_UPDATE_WIDGETS = new EventType("updateWidgets");
    public static final EventType EVENT_TYPE_BUFFER_MANAGER_THREAD = new EventType("BufferManagerThread");

    /**
     * Static copy of the current player, so getCurrentMediaPlayerAudioSessionID can answer without
     * a service instance. updateCurrentMediaPlayer keeps it in step with the player field,
     * including setting it to null when the player is released.
     */
    private static BrightSoundMediaPlayer currentMediaPlayer = null;

    /**
     * START_STICKY: every path of onStartCommand returns it, so the system may restart the service
     * after killing it. It then passes a null intent, which onStartCommand handles like a command
     * with no action.
     */
    private static final int START_TYPE = START_STICKY;

    /**
     * The one media player. It is null until the first playCurrentAudioCollectionItem and again
     * after relaxResources, so code that uses it checks for null first.
     */
    private BrightSoundMediaPlayer player = null;
    /**
     * Collection being played or shown. onStartCommand replaces it for most commands, and
     * assertCurrentAudioCollection replaces it when a different collection is chosen.
     */
    private AudioCollection audioCollection;
    private AudioFocusHelper audioFocusHelper = null;
    /**
     * True only from onPrepared until the next playCurrentAudioCollectionItem. Pause and status
     * code read the player's position only while it is true.
     */
    private boolean isPrepared = false;
    /**
     * Time of the last position write from sendCurrentStatusInfo. It is null until the first
     * write, which therefore happens on the first playing tick.
     */
    private Long lastTimeStatusWasStoredInDB = null;
    /**
     * Epoch millis of the last play request or of the last status tick during playback. Null means
     * never active; the shake handler and the idle check in ServiceMainThread both handle null on
     * purpose.
     */
    private Long lastActiveTime = null;
    /**
     * Playback state kept by this class, separate from the player's own state. It is STOPPED while
     * an item is set up, PREPARING while buffering, STARTED from onPrepared on, and PAUSED after a
     * pause.
     */
    private ServiceState state = ServiceState.STOPPED;
    /**
     * Focus as last granted or reported. configAndStartMediaPlayer keeps the player paused while
     * this is NO_FOCUS_AND_DUCK_IMPOSSIBLE.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_AND_DUCK_IMPOSSIBLE;
    /**
     * Text for the notification and the 4x1 and 4x2 widgets. playCurrentAudioCollectionItem builds
     * it from artist and title, or from the file name when both are missing.
     */
    private String itemLabelForNotification = "";
    private Notification mainNotification = null;
    private Notification sleepNotification = null;
    private NotificationManager notificationManager;
    private boolean wantToStop = false;
    /**
     * Raised while a status or seek broadcast is being built and cleared in finally.
     * waitUntilFinishedSendingStatus polls it.
     */
    private boolean isSendingStatus = false;
    private ShakeAndFlipEventListener shakeListener;
    private OptionalEqualizer equalizer = null;
    private EqualizerPreset equalizerPreset = null;
    /**
     * Sleep deadline in epoch millis, or null for none. When it has passed during playback,
     * sendCurrentStatusInfo pauses.
     */
    private Long sleepTime = null;
    /**
     * Length of the next sleep period for a repeating timer. Null makes the timer one-shot.
     */
    private Long repeatSleepTimeInMillis = null;
    /**
     * ID of the collection the player was last opened for. Positions are saved only while this
     * equals the current collection's ID.
     */
    private Long currentPlayerAudioCollectionID = null;
    /**
     * True for the whole run of nextActionPerformed. While it is true,
     * savePosOfCurrentAudioCollectionInDB refuses to write positions.
     */
    private boolean isCurrentlyOpeningNextTitle = false;
    private BrightSoundDA da;
    private EventLog eventLog = new EventLog(EVENT_LOG_SECONDS_TO_KEEP, EVENT_LOG_ENABLED);
    private EventType currentEventType = null;
    private String currentArtist;
    private String currentTitle;
    private PlayHistory playHistory;
    private EasyDurationNode duration = new EasyDurationNode("");
    private Long currentSongDurationInMillis;
    /**
     * Passed to getUrisOfCurrentAndNextItems as the number of tracks whose URIs go to the player
     * for buffering.
     */
    private int numberOfTracksToBuffer = 3;

    /**
     * Tells whether a foreground notification has already been shown. It is passed to every
     * setNotificationAndForeground call and cleared wherever foreground is stopped.
     */
    private boolean isStartedInForground = false;
    /**
     * Time of the last position debug line; limits that line to one per 30 seconds.
     */
    private long lastPosLoggingTime = 0;

    /**
     * Binding is not supported because onBind returns null. All control goes through startService
     * intents with the actions above.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Installed first, so that failures in the rest of onCreate reach the app's top-level
        // handler.
        BrightSoundTopExceptionHandler.setAsDefaultExceptionHandler();

        eventLog.logAsynchronously(EVENT_TYPE_ON_CREATE, ".");

        BrightSoundUtil.logPlayerDebug("service: onCreate: begin");

        // The channel is created before anything posts a notification. Android 8 and later require
        // a channel for notifications.
        BrightSoundNotification.createNotificationChannel(this);
        ApplicationModel.setApplicationContext(getApplicationContext());

        // If the database cannot be opened, only a toast is shown and da stays null. Each of the
        // following steps catches its own failure, so onCreate still runs to the end.
        try {
            da = new BrightSoundDA(this);
        } catch (Exception e) {
            EasyAndroidGUIUtil.toast(this, "Error: Cannot access Bright Sound database!", 3000);
        }

        try {
            // The play history starts with the history directory stored in the options.
            // ACTION_HISTORY_DIR_CHANGED later points it at a new directory.
            playHistory = new PlayHistory(BrightSoundOptions.getHistoryDir(da), this, da);
        } catch (Exception e) {
            handleError(new Exception("Could not init play history", e));
        }

        try {
            // The stored preset is loaded at start. applyCurrentEqualizerPreset reads the database
            // again only when this is null.
            equalizerPreset = da.getCurrentEqualizerPreset();
        } catch (Exception e) {
            handleError(new Exception("Could not read current equalizer preset", e));
        }

        // Media Button stuff
        try {
            // Sends hardware media button presses to BrightSoundMusicIntentReceiver, and onDestroy
            // unregisters the same component. Failures are only logged, with no toast, and
            // onCreate carries on.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(new ComponentName(this,
                    BrightSoundMusicIntentReceiver.class));
        } catch (Throwable e) {
            BrightSoundUtil.handleError(this, e, da, false);
        }

        // Fetched before updateSleepOptionsFromDB, because changeSleepOptions passes it to
        // BrightSoundNotification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Loads any stored sleep time before the polling loop starts, so a pending timer has its
        // notification from the start.
        updateSleepOptionsFromDB();

        // Focus requests and the focus callbacks go through this helper. It uses the application
        // context and reports back to this service.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Starts the polling thread and then the gesture listener. Both use the fields set above,
        // so these calls must stay at the end of onCreate.
        initServiceMainThread();

        initShakeAndFlipListener();

        BrightSoundUtil.logPlayerDebug("service: onCreate: end");
    }

    /**
     * Stores the sleep settings in memory and refreshes the sleep notification, but does not save
     * them; playActionPerformed and the polling thread write them to the database. Synchronized
     * because the polling thread, the status code and play requests all call it.
     */
    private synchronized void changeSleepOptions(Long sleepTimeIn, Long repeatSleepTimeInMillisIn) {
        try {
            sleepTime = sleepTimeIn;
            repeatSleepTimeInMillis = repeatSleepTimeInMillisIn;

            if (sleepTime == null) {
                // With no sleep time the sleep notification is updated to its hidden state with an
                // empty text.
                sleepNotification = BrightSoundNotification.updateSleepNotification(getApplicationContext(), sleepNotification, false, "", notificationManager);
            } else {
                // Example: with a sleep time of 00:15 and the time now 23:40, the day of year
                // differs, so the text reads 'Sleep time: tomorrow 00:15' in the device's time
                // format.
                String plusTomorrow = "";
                if (isNotToday(sleepTime)) {
                    plusTomorrow = "tomorrow ";
                }
                String sleepTimeString = plusTomorrow + new SimpleDateFormat(EasyAndroidUtil.getTimeFormatString(this, false, false)).format(sleepTime);
                sleepNotification = BrightSoundNotification.updateSleepNotification(getApplicationContext(), sleepNotification, true, "Sleep time: " + sleepTimeString, notificationManager);
            }

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Compares only the day of year of the given time and of now. Any different day counts, not
     * only the following one.
     */
    private boolean isNotToday(long timeInMillis) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeInMillis);
        int dayfromParameter = cal.get(Calendar.DAY_OF_YEAR);

        Calendar calNow = new GregorianCalendar();
        int dayNow = calNow.get(Calendar.DAY_OF_YEAR);

        return (dayNow != dayfromParameter);
    }

    /**
     * Called from an activity. It records the ID in the shared data at once, then asks the service
     * to switch to that collection. The service answers with the ASSERT_AUDIO_COLLECTION_FINISHED
     * ordered broadcast when it is done.
     */
    public static void startActionAssertCurrentAudioCollection(Activity context, long audioCollectionID) {
        try {
            if (BuildConfig.DEBUG) {
                BrightSoundUtil.logDebug(context, "BrightSoundService: startActionAssertCurrentAudioCollection. audioCollectionID = " + audioCollectionID);
            }
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("startActionAssertCurrentAudioCollection. audioCollectionID = " + audioCollectionID);
            BrightSoundSharedData.setCurrentAudioCollectionID(audioCollectionID);
            Intent intent = new Intent(ACTION_ASSERT_CURRENT_AUDIO_COLLECTION);
            intent.putExtra(EXTRA_NAME_ASSERT_AUDIO_COLLECTION_ID, audioCollectionID);
            // Setting the package makes the action intent explicit to this app; recent Android
            // versions reject implicit intents passed to startService.
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        } catch (Throwable e) {
            BrightSoundUtil.handleError(context, e, null);
        }
    }

    /**
     * Uses PowerManager.isScreenOn. Both gesture handlers return at once while it is false.
     */
    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * Creates the accelerometer listener at SENSOR_DELAY_UI and attaches the shake and flip
     * callbacks. The polling thread unregisters the listener when the service stops.
     */
    private void initShakeAndFlipListener() {
        shakeListener = new ShakeAndFlipEventListener();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(shakeListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        shakeListener.setLogContext(this);
        shakeListener.setOnListener(new ShakeAndFlipEventListener.OnShakeAndFlipListener() {

            // Toggles play/pause only when the screen is on, the gesture option is on, car mode is
            // off and playback was active within the last 15 minutes (900000 ms).
            @Override
            public void onShake(long time) {
                eventLog.logAsynchronously(EVENT_TYPE_ON_SHAKE, ".");


                if (!isScreenOn()) {
                    return;
                }

                try {
                    if (!BrightSoundOptions.getShakeAndFlipGestureEnabled(da)) {
                        return;
                    }
                    if (BrightSoundOptions.getCarMode(da)) {
                        return;
                    }
                } catch (Exception e) {
                    handleError(new Exception("Could read option: shake and flip gesture enabled", e));
                }

                Long timeSinceLastActive = getTimeSinceLastActiveInMillis();

                // Example: last active 10 minutes ago gives 600000, which is below 900000, so
                // play/pause toggles. Twenty minutes ago gives 1200000, so only the hint toast
                // appears, and only in non-production builds.
                if ((timeSinceLastActive != null) && (timeSinceLastActive < 15 * 60 * 1000)) {
                    EasyAndroidGUIUtil.toast(BrightSoundService.this, "Shake gesture: toggle play/pause", 1000);
                    togglePlayPauseActionPerformed();
                } else {
                    if (!BrightSoundUtil.isProductionVersion()) {
                        if (timeSinceLastActive == null) {
                            EasyAndroidGUIUtil.toast(BrightSoundService.this, "Shake gesture detected but BrightSound is not running. Please click on the play icon to start playback.", 5000);
                        } else {
                            long timeSinceLastActiveInMinutes = getTimeSinceLastActiveInMillis() / 1000 / 60;
                            EasyAndroidGUIUtil.toast(BrightSoundService.this, "Shake gesture detected but last playback is " + timeSinceLastActiveInMinutes + " minutes ago", 5000);
                        }
                    }
                }
            }

            // Skips to the next title with the same screen and option checks as onShake but with
            // no car mode check. It acts only while the player is STARTED.
            @Override
            public void onFlip(long timestamp) {
                eventLog.logAsynchronously(EVENT_TYPE_ON_FLIP, ".");

                if (!isScreenOn()) {
                    return;
                }

                try {
                    if (!BrightSoundOptions.getShakeAndFlipGestureEnabled(da)) {
                        return;
                    }
                } catch (Exception e) {
                    handleError(new Exception("Could read option: shake and flip gesture enabled", e));
                }

                if ((player != null) && (player.getState() == MediaPlayerWithState.State.STARTED)) {
                    EasyAndroidGUIUtil.toast(BrightSoundService.this, "Flip gesture: next title", 1000);
                    nextActionPerformed(1, null);
                }

            }
        });

        sensorManager.registerListener(shakeListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Milliseconds since lastActiveTime. It is null if playback was never requested or if
     * updateStatus failed and reset the time.
     */
    private Long getTimeSinceLastActiveInMillis() {
        Long timeSinceLastActive;
        if (lastActiveTime == null) {
            timeSinceLastActive = null;
        } else {
            timeSinceLastActive = System.currentTimeMillis() - lastActiveTime;
        }
        return timeSinceLastActive;
    }

    /**
     * Four option actions are handled first and do not touch the collection. Every other intent,
     * including a null one after a sticky restart, first reloads the last accessed collection from
     * the database and then branches, so each command works on the stored position. A failure
     * while loading ends the command with no branch run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        try {
            action = (intent != null) ? intent.getAction() : null;
            eventLog.logAsynchronously(EVENT_TYPE_ON_START_COMMAND, "action = " + action);
            //MAIN SERVICE ACTIONS
            if (ACTION_ASSERT_CURRENT_AUDIO_COLLECTION.equals(action)) {
                // The ID is -1 when the extra is missing; assertCurrentAudioCollection then looks
                // that ID up like any other.
                long assertAudioCollectionID = intent.getLongExtra(EXTRA_NAME_ASSERT_AUDIO_COLLECTION_ID, -1);
                assertCurrentAudioCollection(assertAudioCollectionID);
                return START_TYPE;
            }
            if (ACTION_EQUALIZER_CHANGED.equals(action)) {
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("equalizer changed!");
                if ((intent == null) || (!intent.hasExtra(EXTRA_NAME_EQUALIZER_PRESET))) {
                    EasyAndroidGUIUtil.toast(this, "Could not find equalizer object", 2000);
                } else {
                    // The preset comes from the intent, not from the database, and is applied to
                    // the running player at once.
                    equalizerPreset = (EqualizerPreset) intent.getSerializableExtra(EXTRA_NAME_EQUALIZER_PRESET);
                    applyCurrentEqualizerPreset();
                }
                return START_TYPE;
            }
            if (ACTION_HISTORY_DIR_CHANGED.equals(action)) {
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("history dir changed!");
                // Reads the directory from the options again; the intent carries no path.
                playHistory.setHistoryDir(BrightSoundOptions.getHistoryDir(da));
                return START_TYPE;
            }
            if (ACTION_SLEEP_OPTIONS_CHANGED.equals(action)) {
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("sleep options changed");
                updateSleepOptionsFromDB();
                return START_TYPE;
            }

            // Only ACTION_SET_ITEM_INDEX uses this value. It stays 0 when the extra is absent,
            // which selects the first item.
            int itemIndex = 0;
            if ((intent != null) && (intent.getExtras() != null) && (intent.hasExtra(EXTRA_NAME_ITEM_INDEX))) {
                itemIndex = intent.getIntExtra(EXTRA_NAME_ITEM_INDEX, 0);
            }

            // -1 stands for no stored collection. In that case the existing audioCollection field
            // is kept unchanged.
            long lastAccessedAudioCollectionID = -1L;
            try {
                lastAccessedAudioCollectionID = da.getLastAccessedAudioCollectionID();
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("read last accessed audio collection ID: " + lastAccessedAudioCollectionID);
            } catch (Exception e) {
                handleError(e);
            }
            if (lastAccessedAudioCollectionID >= 0) {
                try {
                    if (BuildConfig.DEBUG)
                        EasyAndroidLogger.debug("setting audio collection ID: " + lastAccessedAudioCollectionID + ", action = " + action);
                    // Clears the shared duration before loading, so readers do not see the old
                    // item's length while the new one is read.
                    BrightSoundSharedData.setCurrentDurationInMillis((Integer) null);
                    audioCollection = da.getAudioCollection(lastAccessedAudioCollectionID);
                    audioCollection.init(this, da);
                    // Reads the current item's duration before any playback, so the shared
                    // duration below is filled even without a player.
                    audioCollection.readDurationOfCurrentItem(this, da, true);
                    BrightSoundSharedData.setCurrentDurationInMillis(audioCollection.getCurrentDurationInMillis());
                    if (BuildConfig.DEBUG)
                        EasyAndroidLogger.debug("initialized audio collection with id " + lastAccessedAudioCollectionID);
                } catch (Exception e) {
                    handleError(e);
                    return START_TYPE;
                }
            }

            // The loaded collection is now current. Actions that match none of these branches,
            // such as a null action, end here after the reload.
            if (ACTION_PLAY.equals(action)) {
                playActionPerformed(new EasyDurationNode("play (command pause)"));
            } else if (ACTION_PAUSE.equals(action)) {
                pauseActionPerformed();
            } else if (ACTION_TOGGLE_PLAY_PAUSE.equals(action)) {
                togglePlayPauseActionPerformed();
            } else if (ACTION_QUIT.equals(action)) {
                quitActionPerformed();
            } else if (ACTION_NEXT.equals(action)) {
                nextActionPerformed(1, null);
            } else if (ACTION_PREV.equals(action)) {
                nextActionPerformed(-1, null);
            } else if (ACTION_SEEK_MINUS_10_SECONDS.equals(action)) {
                seekRelativeActionPerformed(-10000L);
            } else if (ACTION_SEEK_PLUS_10_SECONDS.equals(action)) {
                seekRelativeActionPerformed(10000L);
            } else if (ACTION_SET_ITEM_INDEX.equals(action)) {
                setIndexActionPerformed(itemIndex);
            } else if (ACTION_SEEK.equals(action)) {
                seekActionPerformed(intent);
            } else if (ACTION_SET_REPEAT_AND_STOP_MODE_TO_STOP_AFTER_CURRENT_TITLE.equals(action)) {
                setRepeatAndStopModeToStopAfterCurrentTitle();
            } else if (ACTION_LOG_WIDGET_NEXT_EVENT_TYPE.equals(action)) {
                changeLogWidgetEventType(+1);
            } else if (ACTION_LOG_WIDGET_PREV_EVENT_TYPE.equals(action)) {
                changeLogWidgetEventType(-1);
            } else if (ACTION_LOG_WIDGET_SAVE_LOG.equals(action)) {
                // Saves the event log with the current time as its reference.
                eventLog.saveLog(this, System.currentTimeMillis());
            } else if (ACTION_REQUEST_UPDATE_STATUS.equals(action)) {
                requestUpdateStatusActionPerformed();
            } else if (ACTION_CANCEL_BUFFERING.equals(action)) {
                cancelBufferingActionPerformed();
            }
            return START_TYPE;
        } catch (Throwable e) {
            // Catching Throwable stops one failing command from crashing the service. The message
            // includes the action and the intent for the log.
            handleError(new Exception("Error while processing received intent (action = '" + action + "', intent: " + EasyAndroidUtil.toString(intent) + ")", e));
        }
        return START_TYPE;
    }

    /**
     * Passes the cancel on to the player. It does nothing before the first item has been played.
     */
    private void cancelBufferingActionPerformed() {
        if (player != null) {
            player.cancelBuffering();
        }
    }

    /**
     * Lets a widget or activity ask for an immediate status broadcast instead of waiting for the
     * next tick.
     */
    private void requestUpdateStatusActionPerformed() {
        updateStatus();
    }

    /**
     * Steps the event log widget's filter through eventLog.getTypes(). Example with three types:
     * from no selection, +1 gives index 0; from index 2, +1 gives 3, which is out of range, so the
     * selection becomes null; from index 0, -1 gives -1, also null.
     */
    private void changeLogWidgetEventType(int moveFactor) {
        List<EventType> allEventTypes = eventLog.getTypes();
        int indexOfCurrentEventType = -1;
        if (currentEventType != null) {
            indexOfCurrentEventType = allEventTypes.indexOf(currentEventType);
        }
        int nextIndex;
        if (indexOfCurrentEventType < 0) {
            if (moveFactor > 0) {
                nextIndex = 0;
            } else {
                nextIndex = allEventTypes.size();
            }
        } else {
            nextIndex = indexOfCurrentEventType + moveFactor;
        }
        if ((nextIndex < 0) || (nextIndex >= allEventTypes.size())) {
            nextIndex = -1;
        }
        if (nextIndex == -1) {
            currentEventType = null;
        } else {
            currentEventType = allEventTypes.get(nextIndex);
        }

        // The widget is redrawn with the new selection; null is passed through when nothing is
        // selected.
        BrightSoundEventLogWidget.updateAllWidgets(this, eventLog, currentEventType);
    }

    /**
     * Sets PLAY_CURRENT_ONCE. handleOnCompletion then pauses after the current title and sets the
     * mode back to PLAY_ALL_ONCE. If saving fails, the error is reported and no toast is shown.
     */
    private void setRepeatAndStopModeToStopAfterCurrentTitle() {
        try {
            BrightSoundOptions.setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE, da);
        } catch (Exception e) {
            BrightSoundUtil.handleError(this, e, da, true);
            return;
        }
        EasyAndroidGUIUtil.toast(this, "Bright Sound: Stopping playback after current title", 3000);
    }

    /**
     * A null pair from the options clears both values. Otherwise the first value is the sleep time
     * and the second the repeat period.
     */
    private void updateSleepOptionsFromDB() {
        try {
            Pair<Long, Long> sleepAndRepeatTime = BrightSoundOptions.getSleepAndRepeatTime(da);
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("sleepAndRepeatTime = " + sleepAndRepeatTime);
            if (sleepAndRepeatTime == null) {
                changeSleepOptions(null, null);
            } else {
                changeSleepOptions(sleepAndRepeatTime.getFirst(), sleepAndRepeatTime.getSecond());
            }
        } catch (Exception e) {
            handleError(new Exception("Could not read sleep options", e));
        }
    }

    /**
     * Rebuilds the equalizer on the player's current audio session and turns the preset's balance
     * into left and right volume. It does nothing without equalizer support or without a player,
     * so it must run after createOrResetMediaPlayer. With no preset in memory it falls back to the
     * stored one, and stops if there is none.
     */
    private void applyCurrentEqualizerPreset() {
        if (!OptionalEqualizer.isEqualizerSupported()) {
            return;
        }

        if (player == null) {
            return;
        }

        try {
            if (equalizerPreset == null) {
                equalizerPreset = da.getCurrentEqualizerPreset();
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("equalizerPreset (after reading from DB)= " + equalizerPreset);
                if (equalizerPreset == null) {
                    return;
                }
            }

            // The preset's balance item becomes a left/right volume pair; the other items are the
            // bands set below.
            android.util.Pair<Float, Float> leftAndRightPan = EqualizerPreset.getLeftAndRightVolumeShare(equalizerPreset);
            player.setVolume(leftAndRightPan);


            // The session ID of the current player is read first. The previous equalizer is
            // released before a new one is bound to that session, and release errors are ignored
            // because that equalizer is replaced anyway.
            int audioSessionID = player.getAudioSessionId();
            if (equalizer != null) {
                try {
                    equalizer.release();
                } catch (Exception e) {
                    //ignore
                }
            }
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("audioSessionID = " + audioSessionID);
            // OptionalEqualizer keeps errors in getLastException instead of throwing them. Each
            // call is followed by logging and clearing that error, so one failing step does not
            // stop the remaining bands.
            equalizer = new OptionalEqualizer(0, audioSessionID);
            equalizer.setEnabled(true);
            if (equalizer.getLastException() != null) {
                EasyAndroidLogger.error(equalizer.getLastException());
            }
            equalizer.clearLastException();

            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("equalizer has control: " + equalizer.hasControl());
            // The balance item is left out here because it was already applied as volume above.
            List<EqualizerPresetItem> equalizerBandList = equalizerPreset.getItemsWithoutBalanceItem();

            for (int i = 0; i < equalizerBandList.size(); i++) {
                EqualizerPresetItem presetItem = equalizerBandList.get(i);
                short bandLevel = presetItem.getBandLevel();

                // Band i of the equalizer gets the level of the i-th preset item, in list order.
                equalizer.setBandLevel((short) i, bandLevel);
                if (equalizer.getLastException() != null) {
                    EasyAndroidLogger.error(equalizer.getLastException());
                }
                equalizer.clearLastException();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Makes the given collection current. When it differs from the loaded one, it is loaded,
     * playback is paused and any status send in progress is awaited. The finished broadcast goes
     * out in every case, so the caller can wait for it even when nothing changed.
     */
    private void assertCurrentAudioCollection(long audioCollectionID) {
        if (BuildConfig.DEBUG) {
            BrightSoundUtil.logDebug(this, "BrightSoundService: assertCurrentAudioCollection " + audioCollectionID);
        }
        if ((audioCollection == null) || (audioCollection.getId() != audioCollectionID)) {
            if (BuildConfig.DEBUG) {
                BrightSoundUtil.logDebug(this, "BrightSoundService: assertCurrentAudioCollection (id = " + audioCollectionID + "). CurrentAudioCollection different: " + audioCollection);
            }
            // The toast shows only if the player was actually running; the pause below runs in
            // either case.
            if ((player != null) && (player.getState() == MediaPlayerWithState.State.STARTED)) {
                EasyAndroidGUIUtil.toast(this, "Playback paused because a different Audio Collection has been selected", 1000);
            }

            try {
                BrightSoundSharedData.setCurrentDurationInMillis((Integer) null);
                audioCollection = da.getAudioCollection(audioCollectionID);
                if (audioCollection != null) {
                    // Loaded the same way as in onStartCommand: init, then the duration of the
                    // current item, which is then published. A missing collection only leaves
                    // audioCollection null.
                    audioCollection.init(this, da);
                    audioCollection.readDurationOfCurrentItem(this, da, true);
                    BrightSoundSharedData.setCurrentDurationInMillis(audioCollection.getCurrentDurationInMillis());
                    if (BuildConfig.DEBUG)
                        EasyAndroidLogger.debug("assertCurrentAudioCollection: initialized audio collection with id " + audioCollectionID);
                    if (BuildConfig.DEBUG) {
                        BrightSoundUtil.logDebug(this, "BrightSoundService: assertCurrentAudioCollection: initialized audio collection with id " + audioCollectionID + ", audioCollection = " + audioCollection);
                    }
                } else {
                    if (BuildConfig.DEBUG) {
                        EasyAndroidLogger.debug("current audio collection is null. ID = " + audioCollectionID);
                    }
                }
            } catch (Exception e) {
                handleError(e);
            }

            // The pause runs after the new collection is loaded.
            // savePosOfCurrentAudioCollectionInDB therefore sees an ID different from
            // currentPlayerAudioCollectionID and does not write the old player's position onto the
            // new collection.
            pauseActionPerformed();
            // Waits so that a status broadcast already being built finishes before the finished
            // broadcast goes out.
            waitUntilFinishedSendingStatus();

            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("paused because a different audio collection has been selected");
        }
        if (BuildConfig.DEBUG) {
            BrightSoundUtil.logDebug(this, "BrightSoundService: open problem: onPause called on BrightSoundHome, so that thte broadcast is not received");
        }
        if (BuildConfig.DEBUG) {
            BrightSoundUtil.logDebug(this, "BrightSoundService: sendOrderedBroadcast: ACTION_ASSERT_AUDIO_COLLECTION_FINISHED");
        }
        // The action string is fixed and separate from the service's own action prefix.
        sendOrderedBroadcast(new Intent("de.renlezo.brightsound.brightsoundhomeactivity.service.ASSERT_AUDIO_COLLECTION_FINISHED"), null);
    }

    /**
     * Polls every 100 ms through easyWait and returns at once when no send is running.
     */
    private void waitUntilFinishedSendingStatus() {
        while (isSendingStatus) {
            easyWait(100);
        }
    }

    /**
     * Only asks the polling thread to end. After its current wait the thread releases the player,
     * clears the notification and widgets and calls stopSelf. RemoteReceiverService is also told
     * to stop.
     */
    private void quitActionPerformed() {
        stopServiceMainThread();

        Intent intent = new Intent(this, RemoteReceiverService.class);
        intent.putExtra("command", "stop");
        startService(intent);
    }

    /**
     * Moves the position by the given offset, and only while playing. Example: at 4000 ms an
     * offset of -10000 gives -6000, which is clamped to 0; near the end a target past the duration
     * is clamped to the duration. If the position or duration is unknown, nothing happens.
     */
    private synchronized void seekRelativeActionPerformed(long posInMillisToAdd) {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            Integer currentPositionInMillis = player.getCurrentPositionIfAvailable();
            if (currentPositionInMillis == null) {
                return;
            }
            Integer duration = player.getDurationIfAvailable();
            if (duration == null) {
                return;
            }
            int seekPos = currentPositionInMillis + (int) posInMillisToAdd;
            if (seekPos < 0) {
                seekPos = 0;
            }
            if (seekPos > duration) {
                seekPos = duration;
            }
            player.seekTo(seekPos);
        }
    }

    /**
     * Seeks to an absolute position from the intent; a missing or negative extra is ignored. While
     * playing, only the player seeks. Otherwise the position is also stored and broadcast with
     * isPlaying false, so listeners can show it without playback.
     */
    private synchronized void seekActionPerformed(Intent intent) {
        int seekPosInMillis = intent.getIntExtra(EXTRA_NAME_SEEK_POS_IN_MILLIS, -1);
        if (seekPosInMillis < 0) {
            return;
        }
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("seeking to " + seekPosInMillis);
        if ((player != null) && (player.isPlaying())) {
            player.seekTo(seekPosInMillis);
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("seeked with player");
        } else if (audioCollection != null) {
            // A player that exists but is not playing is moved as well. The stored position is the
            // one playCurrentAudioCollectionItem starts from later.
            if (player != null) {
                player.seekTo(seekPosInMillis);
            }
            savePosInDB(audioCollection, seekPosInMillis, System.currentTimeMillis());
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("saved new pos of audioCollection in DB");

            Intent infoIntent = new Intent("de.renlezo.brightsound.player.action.AUDIO_ITEM_INFO");
            // isSendingStatus is raised for this broadcast too, so waitUntilFinishedSendingStatus
            // also waits for it.
            isSendingStatus = true;
            try {
                infoIntent.putExtra("position", seekPosInMillis);
                if (audioCollection != null) {
                    infoIntent.putExtra("audioCollectionID", audioCollection.getId());
                }
                infoIntent.putExtra("isPlaying", false);
                sendOrderedBroadcast(infoIntent, null);
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("broadcasted current pos");
            } catch (Exception e) {
                handleError(e);
            } finally {
                isSendingStatus = false;
            }
        } else {
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("no playback and no audioCollection");
        }


    }

    /**
     * @return true if moving forward reached the end of the AudioCollection
     */
    private boolean nextActionPerformed(int moveOffset, EasyDurationNode parentDurationNode) {
        // Moves by moveOffset items and plays the result. A backward move instead restarts the
        // current item when more than 5 seconds have played or when it is already the first item.
        // Requests are ignored while PREPARING. isCurrentlyOpeningNextTitle is held for the whole
        // call and cleared in finally, even on an early return.
        try {
            BrightSoundUtil.logPlayerDebug("service: nextActionPerformed: factor = " + moveOffset);
            isCurrentlyOpeningNextTitle = true;
            if (audioCollection == null) {
                return false;
            }
            // An empty collection only produces a toast and returns false, so handleOnCompletion
            // does not treat it as the end of the collection.
            if (audioCollection.getItems().getSize() == 0) {
                EasyAndroidGUIUtil.toast(this, "The audio collection contains no items\n(Did the audio files get moved or deleted?)", 4000);
                return false;
            }
            if (moveOffset < 0) {
                // Example: at 12000 ms 'previous' seeks to 0; at 3000 ms on index 4 it moves to
                // index 3. An unknown position counts as 0.
                if ((player != null) && (EasyUtil.nullValue(player.getCurrentPositionIfAvailable(), 0) > 5000)) {
                    player.seekTo(0);
                    return false;
                } else {
                    if (audioCollection.getCurrentIndex() == 0) {
                        if (player != null) {
                            player.seekTo(0);
                        }
                        return false;
                    }
                }
            }

            EasyDurationNode currentDurationNode;

            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("BSD-16: state=" + state);
            // PREPARING is the only state left out, so a next request during buffering does
            // nothing and returns false.
            if ((state == ServiceState.STARTED) || (state == ServiceState.PAUSED) || (state == ServiceState.STOPPED)) {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("BSD-16:no playback and no audioCollection");

                currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "tryToGetAudioFocus");
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("BSD-16: tryToGetAudioFocus");
                // Focus is requested before the move. If it is refused, the item is still
                // prepared, and configAndStartMediaPlayer later keeps it paused.
                tryToGetAudioFocus();
                EasyDurationNode.stop(currentDurationNode);

                try {
                    currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "audioCollection.nextIndex");
                    if (BuildConfig.DEBUG)
                        EasyAndroidLogger.debug("BSD-16: audioCollection.nextIndex");
                    // Returns false when there is no item in that direction. Only for forward
                    // moves does this count as the end of the collection.
                    boolean hasNextItem = audioCollection.nextIndex(moveOffset, false, da);
                    EasyDurationNode.stop(currentDurationNode);

                    if (hasNextItem) {
                        currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "playCurrentAudioCollectionItem");
                        if (BuildConfig.DEBUG)
                            EasyAndroidLogger.debug("BSD-16: playCurrentAudioCollectionItem");
                        playCurrentAudioCollectionItem(this, currentDurationNode);
                        EasyDurationNode.stop(currentDurationNode);
                    } else {
                        currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "do work for audio collection finished");
                        if (BuildConfig.DEBUG)
                            EasyAndroidLogger.debug("BSD-16: do work for audio collection finished");
                        // A backward move that finds no item returns false and plays nothing.
                        if (moveOffset > 0) {
                            // Switches the notification to the finished icon and text.
                            // handleOnCompletion then pauses, or restarts at index 0 in
                            // REPEAT_ALL.
                            BrightSoundNotification.setNotificationAndForeground(getApplicationContext(), this, "Audio Collection Finished", null, null, null, BrightSoundUtil.IconType.FINISHED,
                                    audioCollection, mainNotification, isStartedInForground);
                            isStartedInForground = true;
                            EasyAndroidGUIUtil.toast(BrightSoundService.this, "Reached end of Audio Collection.", 2000);
                            return true;
                        }
                        EasyDurationNode.stop(currentDurationNode);
                    }
                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("BSD-16: done");

                } catch (Exception e) {
                    handleError(e);
                }
            }
            return false;
        } catch (Throwable e) {
            handleError(e);
            return false;
        } finally {
            isCurrentlyOpeningNextTitle = false;
        }
    }

    /**
     * Jumps to a given index and plays only if setIndex returns true. Like nextActionPerformed, it
     * ignores requests while PREPARING.
     */
    private void setIndexActionPerformed(int index) {
        if (audioCollection == null) {
            return;
        }

        if ((state == ServiceState.STARTED) || (state == ServiceState.PAUSED) || (state == ServiceState.STOPPED)) {
            tryToGetAudioFocus();

            try {
                boolean isPlayback = audioCollection.setIndex(index, da);
                if (isPlayback) {
                    playCurrentAudioCollectionItem(this, null);
                }
            } catch (Exception e) {
                handleError(e);
            }

        }
    }

    /**
     * Shows a 10-second toast, then passes the error to BrightSoundUtil.handleError. A failing
     * toast is swallowed so the error is still logged.
     */
    private void handleError(Throwable exception) {
        try {
            EasyAndroidGUIUtil.toast(this, BrightSoundUtil.getApplicationLabel() + ": Error: " + exception + ".\n(see log for details)", 10000);
        } catch (Throwable e) {
            //not critical
        }
        BrightSoundUtil.handleError(this, exception, da);
    }

    /**
     * Acts on the player's own state. No player, or an idle, stopped, paused or ended player,
     * starts playback; a started player pauses; any other player state is left alone. Without a
     * collection, only the widgets are reset to the play icon.
     */
    private void togglePlayPauseActionPerformed() {
        if (audioCollection == null) {
            updateWidgets(false, "togglePlayPauseActionPerformed");
        } else if ((player == null) || (player.getState() == MediaPlayerWithState.State.END) || (player.getState() == MediaPlayerWithState.State.IDLE)
                || (player.getState() == MediaPlayerWithState.State.STOPPED)
                || (player.getState() == MediaPlayerWithState.State.PAUSED)) {
            playActionPerformed(new EasyDurationNode("play (toggle play/pause)"));
        } else if ((player != null) && (player.getState() == MediaPlayerWithState.State.STARTED)) {
            pauseActionPerformed();
        }
    }

    /**
     * Marks the service active, gets focus, renews or clears a sleep timer that has passed, and
     * saves the sleep settings. It then restarts the current item from its stored position and
     * puts the service in the foreground.
     */
    private void playActionPerformed(EasyDurationNode parentDurationNode) {
        lastActiveTime = System.currentTimeMillis();

        EasyDurationNode currentDurationNode;

        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("state = " + state);

        currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "tryToGetAudioFocus");
        tryToGetAudioFocus();
        EasyDurationNode.stop(currentDurationNode);

        // Example: sleep time 22:00 with a 20-minute repeat. Pressing play at 22:03 is 3 minutes
        // later, within 5, so the next sleep time becomes now plus 20 minutes passed through
        // EasyUtil.truncToMinutes. Pressing play at 22:10 clears the timer. A one-shot timer, with
        // no repeat, is left as it is.
        if ((sleepTime != null) && (repeatSleepTimeInMillis != null) && (System.currentTimeMillis() >= sleepTime)) {
            long millisAfterSleepTime = System.currentTimeMillis() - sleepTime;
            if (millisAfterSleepTime >= 0) {
                if (millisAfterSleepTime <= MAXIMUM_PAUSE_TIME_TO_SLEEP_AGAIN_IN_MILLIS) {
                    long sleepTimeNew = EasyUtil.truncToMinutes(System.currentTimeMillis() + repeatSleepTimeInMillis);
                    changeSleepOptions(sleepTimeNew, repeatSleepTimeInMillis);
                } else {
                    changeSleepOptions(null, null);
                }
            }
        }
        // The sleep settings are saved on every play, whether or not they changed.
        try {
            BrightSoundOptions.setSleepTime(da, sleepTime, repeatSleepTimeInMillis);
        } catch (Exception e) {
            handleError(new Exception("Could not save sleep options", e));
        }

        currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "setCurrentActionToPlayingPlaylist");
        EasyDurationNode.stop(currentDurationNode);

        currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "playCurrentAudioCollectionItem");
        // Always restarts the item through a new prepare, even when a paused player exists, so
        // playback resumes from the collection's stored position.
        playCurrentAudioCollectionItem(this, currentDurationNode);
        EasyDurationNode.stop(currentDurationNode);

        currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "startServiceInForeground");
        startServiceInForeground();
        EasyDurationNode.stop(currentDurationNode);

        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("Play action duration:\n" + EasyDurationNode.getLabelResults(parentDurationNode));
    }

    /**
     * Shows the play notification with the current label and zero position and duration, and marks
     * the service as in the foreground.
     */
    private void startServiceInForeground() {
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug(".");
        BrightSoundNotification.setNotificationAndForeground(getApplicationContext(), this, itemLabelForNotification, null, 0, 0, BrightSoundUtil.IconType.PLAY,
                audioCollection, mainNotification, isStartedInForground);
        isStartedInForground = true;
    }

    /**
     * Pauses and saves the position. A player that exists but is not playing only has a STARTED
     * state turned into PAUSED; with no player, that shortcut is skipped.
     */
    private void pauseActionPerformed() {
        BrightSoundUtil.logPlayerDebug("service: pauseActionPerformed");
        if ((player != null) && (!player.isPlaying())) {
            // A title that ended or lost focus is still STARTED: it becomes PAUSED, so that focus
            // coming back does not start it again.
            if (state == ServiceState.STARTED) {
                state = ServiceState.PAUSED;
                giveUpAudioFocus();
            }
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("pause: start of method");

        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("mState = " + state);
        // The position is read only from a prepared player, and only if the player can report it.
        if ((player != null) && (isPrepared)) {
            Integer posInMillis = player.getCurrentPositionIfAvailable();
            if (posInMillis != null) {
                savePosOfCurrentAudioCollectionInDB(posInMillis, currentTimeMillis, "pauseActionPerformed");
            }
        }

        // Only a STARTED service is paused here. In any other state the method ends after saving
        // the position.
        if (state == ServiceState.STARTED) {
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("call player.pause()");
            state = ServiceState.PAUSED;
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("changed state to pause");
            player.pause();
            // The notification switches to the pause icon and text, and stays up while paused.
            BrightSoundNotification.setNotificationAndForeground(getApplicationContext(), this, "Paused. Shake to continue...", null, null, null, BrightSoundUtil.IconType.PAUSE,
                    audioCollection, mainNotification, isStartedInForground);
            updateWidgets(false, "pauseActionPerformed");

            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("pause. call relax...");
            giveUpAudioFocus();
        }
    }

    /**
     * Resets and releases the media player.
     */
    private void relaxResources() {
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("relaxing resources.");

        // After release the field is set to null, so the next play builds a new player in
        // createOrResetMediaPlayer.
        if (player != null) {
            player.reset();
            player.release();
            player = null;
            updateCurrentMediaPlayer(player);
        }
    }

    private void giveUpAudioFocus() {
        // The field is reset only if focus was held and abandoning it was granted; otherwise the
        // old value stays.
        if ((audioFocus == AudioFocus.GOT_FOCUS) && (audioFocusHelper != null) && (audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NO_FOCUS_AND_DUCK_IMPOSSIBLE;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and
     * starts/restarts it. If we have focus, it will play normally; if we don't
     * have focus, it will either pause the MediaPlayer or set it to a low
     * volume, depending on what is allowed by the current focus settings.
     */
    private void configAndStartMediaPlayer() {
        BrightSoundUtil.logPlayerDebug("service: configAndStartMediaPlayer: start");
        if (player != null) {
            if (audioFocus == AudioFocus.NO_FOCUS_AND_DUCK_IMPOSSIBLE) {
                // If we don't have audio focus and can't duck, we have to pause,
                // even if mState == STATE_PLAYING. But we stay in the PLAYING
                // state so that we know we have to resume playback once we get
                // the focus back.
                if (player.isPlaying()) {
                    player.pause();
                }

                return;
            } else if (audioFocus == AudioFocus.NO_FOCUS_AND_DUCK_POSSIBLE){
                // Ducking overrides the preset's balance until focus returns.
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
            } else {
                // we have audio focus:
                android.util.Pair<Float, Float> leftAndRightPan = EqualizerPreset.getLeftAndRightVolumeShare(equalizerPreset);
                // With full focus the preset's balance is restored, which undoes any ducking
                // volume.
                player.setVolume(leftAndRightPan);
            }

            if (!player.isPlaying()) {
                // Each real start gets a fresh playback ID, so handleOnCompletion handles the
                // completion that follows only once, even if it is reported twice.
                currentPlaybakID = UUID.randomUUID().toString();
                player.start();
            }
        } else {
            handleError(new Exception("player is null"));
        }
        BrightSoundUtil.logPlayerDebug("service: configAndStartMediaPlayer: finished");
    }

    /**
     * Requests focus only when it is not already held. A refusal leaves audioFocus unchanged, and
     * configAndStartMediaPlayer then keeps playback paused if the value is
     * NO_FOCUS_AND_DUCK_IMPOSSIBLE.
     */
    private void tryToGetAudioFocus() {
        try {
            if (audioFocus != AudioFocus.GOT_FOCUS && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
                audioFocus = AudioFocus.GOT_FOCUS;
            }
        } catch (Exception e) {
            handleError(new Exception("Could not (try to) get audio focus", e));
        }


    }

    /**
     * Starts playing the current audioCollection item.
     */
    private synchronized void playCurrentAudioCollectionItem(Context context, EasyDurationNode parentDurationNode) {
        try {
            lastActiveTime = System.currentTimeMillis();
            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: start");
            // The state is STOPPED while the item is set up. A failure below leaves it STOPPED, so
            // next and set-index requests are accepted again.
            state = ServiceState.STOPPED;
            if (BuildConfig.DEBUG)
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("changed state to stopped");

            if (audioCollection == null) {
                BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: audioCollection is null");
                updateWidgets(false, "playCurrentAudioCollectionItem, audio collection: null");
                clearCurrentMetaData();
                return;
            }
            if (audioCollection.getItems().getSize() == 0) {
                BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: audioCollection contains no items");
                EasyAndroidGUIUtil.toast(this, "The audio collection contains no items\n(Did the audio files get moved or deleted?)", 4000);
                clearCurrentMetaData();
                return;
            }

            EasyDurationNode currentDurationNode;

            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "getUrisOfCurrentAndNextItems");
            // The first URI is the item to play; the rest are passed along so the player can
            // buffer them ahead.
            List<Uri> uris = audioCollection.getUrisOfCurrentAndNextItems(this, numberOfTracksToBuffer);
            EasyDurationNode.stop(currentDurationNode);

            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "get artist, title path");
            StringBuilder itemLabelSb = new StringBuilder();
            String artist = audioCollection.getCurrentArtistName();
            String title = audioCollection.getCurrentTitleName();
            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: uris = >>" + uris + "<<");
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("uris:" + EasyUtil.toString(uris, "\n - '", "'", ""));
            String path = audioCollection.getCurrentPath();
            EasyDurationNode.stop(currentDurationNode);

            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: path = >>" + path + "<<");

            // Tags are read only when the collection has neither artist nor title. MediaStore is
            // tried first, then the file's own tags, and each non-empty value fills the missing
            // name.
            if (artist == null && title == null) {
                currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "read from tags");
                try {
                    File file = null;
                    if (path != null) {
                        file = BrightSoundUtil.fromUriOrFileGetFileOrNull(path);
                    }
                    if (file != null) {
                        Pair<String, String> artistTillePair = MediaStoreDA.getArtistAndTitleForFile(this, file);
                        if (artistTillePair == null) {
                            artistTillePair = BrightSoundUtil.readArtistAndTitleFromTags(file);
                        }
                        if (artistTillePair != null) {
                            if (!BrightSoundUtil.isNullOrEmpty(artistTillePair.getFirst())) {
                                artist = artistTillePair.getFirst();
                            }
                            if (!BrightSoundUtil.isNullOrEmpty(artistTillePair.getSecond())) {
                                title = artistTillePair.getSecond();
                            }
                        }
                    }
                } catch (Exception e) {
                    BrightSoundUtil.logWarning(BrightSoundService.this, e);
                }
                EasyDurationNode.stop(currentDurationNode);
            }
            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: currentArtist = >>" + artist + "<<, currentTitle = " + title + "<<");

            String fallbackLabel;
            Uri localFileUriForArtAndTitle = null;
            // Label example: artist 'X' and title 'Y' give 'X - Y'; with neither, a path whose
            // last segment is 'track.mp3' gives 'track.mp3'.
            if (path != null) {
                localFileUriForArtAndTitle = BrightSoundUtil.filePathOrUriToUriOrNull(path);
            }
            if (localFileUriForArtAndTitle != null) {
                fallbackLabel = localFileUriForArtAndTitle.getLastPathSegment();
            } else {
                fallbackLabel = null;
            }
            if (artist != null) {
                itemLabelSb.append(artist + " - ");
            }
            if (title != null) {
                itemLabelSb.append(title);
            }
            if ((itemLabelSb.length() == 0) && (fallbackLabel != null)) {
                itemLabelSb.append(fallbackLabel);
            }

            // Published to shared data before the URI check below, so readers see the new item
            // even if opening it then fails.
            BrightSoundSharedData.setCurrentArtist(artist);
            BrightSoundSharedData.setCurrentTitle(title);
            BrightSoundSharedData.setCurrentPath(path);
            BrightSoundSharedData.setCurrentPlaylistItemIndex(audioCollection.getCurrentIndex());
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("setCurrentDurationInMillis: " + audioCollection.getCurrentDurationInMillis());
            BrightSoundSharedData.setCurrentDurationInMillis(audioCollection.getCurrentDurationInMillis());


            itemLabelForNotification = itemLabelSb.toString();

            // No URI means the item cannot be played. The throw is caught below, which clears the
            // metadata and reports the error.
            if (uris.size() == 0) {
                BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: Could not get URI of current item. Index = " + audioCollection.getCurrentIndex());
                throw new Exception("Could not get URI of current item. Index = " + audioCollection.getCurrentIndex());
            }

            long start = System.currentTimeMillis();
            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "getAlbumArt");
            Bitmap coverArt = null;
            try {
                // A cover art failure leaves the art null, and storing null replaces any old art
                // in shared data.
                coverArt = MediaStoreDA.getAlbumArt(this, artist, title);
            } catch (Exception e) {
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("read cover art duration: " + (System.currentTimeMillis() - start) + " millis");
            }
            BrightSoundSharedData.setCurrentCoverArt(coverArt);
            EasyDurationNode.stop(currentDurationNode);

            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "readDurationIfAvailable");
            long currentTimeMillis2 = System.currentTimeMillis();
            try {
                // The duration comes from the collection data, because the player is not prepared
                // yet at this point; it is null when unknown.
                Integer duration = BrightSoundUtil.readDurationIfAvailable(BrightSoundService.this, audioCollection, da, true);
                if (duration != null) {
                    currentSongDurationInMillis = duration.longValue();
                } else {
                    currentSongDurationInMillis = (Long) null;
                }

                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("read item duration duration: " + (System.currentTimeMillis() - currentTimeMillis2) + " millis");
            } catch (Exception e) {
                currentSongDurationInMillis = (Long) null;
                BrightSoundUtil.logWarning(BrightSoundService.this, e);
            }
            EasyDurationNode.stop(currentDurationNode);

            currentArtist = artist;
            currentTitle = title;

            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: createOrResetMediaPlayer");
            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "createOrResetMediaPlayer");
            // Creates the player on first use or resets it. The audio attributes are then set on
            // it before it is prepared again.
            createOrResetMediaPlayer();
            EasyDurationNode.stop(currentDurationNode);
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
            );

            // Recorded so that position saves apply only while this collection stays current.
            currentPlayerAudioCollectionID = audioCollection.getId();

            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "applyCurrentEqualizerPreset");
            // Must follow createOrResetMediaPlayer, because the equalizer binds to the player's
            // audio session.
            applyCurrentEqualizerPreset();
            EasyDurationNode.stop(currentDurationNode);

            // From here until onPrepared, next and set-index requests are ignored.
            state = ServiceState.PREPARING;
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("changed state to preparing");

            // Example: a stored position of 95400 ms shows as 95 seconds in the notification.
            Integer currentPlaylistItemPosInSeconds = (int) (audioCollection.getCurrentPosInMillis() / 1000);
            Integer durationSeconds = null;
            if (currentSongDurationInMillis != null) {
                durationSeconds = (int) (currentSongDurationInMillis.longValue() / 1000);
            }
            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "setNotificationAndForeground");
            BrightSoundNotification.setNotificationAndForeground(getApplicationContext(),
                    this,
                    itemLabelForNotification, null, durationSeconds,
                    currentPlaylistItemPosInSeconds, BrightSoundUtil.IconType.PLAY, audioCollection, mainNotification, isStartedInForground);
            isStartedInForground = true;
            EasyDurationNode.stop(currentDurationNode);

            // Cleared before buffering, so pause and status code do not read the player's position
            // until onPrepared sets it again.
            isPrepared = false;
            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "player.bufferAndPrepareAsync");
            // Starts at the collection's stored position as int milliseconds. The player reports
            // to onPrepared, this service being its listener.
            player.bufferAndPrepare(getApplicationContext(), (int) audioCollection.getCurrentPosInMillis(), uris);
            EasyDurationNode.stop(currentDurationNode);

            logSongLengthInfo(currentSongDurationInMillis, artist, title);

            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "sendNewAudioCollectionItemStarted");
            sendNewAudioCollectionItemStarted();
            EasyDurationNode.stop(currentDurationNode);

            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "updateWidgets (start thread)");
            // Widgets are drawn on a separate thread, so this method does not wait for widget
            // drawing.
            updateWidgetsInExtraThread(true, "playCurrentAudioCollectionItem");
            EasyDurationNode.stop(currentDurationNode);

            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "playHistory.playbackStarted");
            // The history gets the first URI, the one being played.
            playHistory.playbackStarted(artist, title, uris.get(0));
            EasyDurationNode.stop(currentDurationNode);
        } catch (Throwable e) {
            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: block 1: error " + e);
            clearCurrentMetaData();
            handleError(e);
        } finally {
            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: block 1 finished");
        }
        // Runs even after a failure above. The catch there cleared artist and title, so in that
        // case nothing is published. Both names are normalized before they go to CommonAudioData.
        try {
            if ((currentArtist != null) && (currentTitle != null)) {
                duration = EasyDurationNode.startChild(parentDurationNode, "CommonAudioData.setCurrentPlayedItem");
                CommonAudioData.setCurrentPlayedItem(context, NameNormalizer.normalizeName(currentArtist), null, NameNormalizer.normalizeName(currentTitle), null);
                EasyDurationNode.stop(duration);
            }
        } catch (Exception e) {
            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: block 2: error " + e);
            handleError(new Exception("Could not set current played item", e));
        } finally {
            BrightSoundUtil.logPlayerDebug("service: playCurrentAudioCollectionItem: block 2 finished");
        }
    }

    /**
     * Writes a next-song debug line with artist, title and length in whole seconds, for example
     * 215000 ms as 215 seconds, or notes that the length is unknown.
     */
    private void logSongLengthInfo(Long currentSongDurationInMillis, String artist, String title) {
        String songInfo;
        if ((artist != null) && (title != null)) {
            songInfo = "song: " + artist + " - " + title + ".";
        } else {
            songInfo = "(artist/title unknown)";
        }
        String durationInfo;
        if (currentSongDurationInMillis != null) {
            durationInfo = songInfo + "length = " + (currentSongDurationInMillis / 1000) + " seconds.";
            long songlengthMillis = currentSongDurationInMillis;
            int minutes = (int) (currentSongDurationInMillis / (60 * 1000));
            int seconds = (int) (currentSongDurationInMillis / 1000);
            Calendar date = new GregorianCalendar();
            date.setTimeInMillis(System.currentTimeMillis());
            date.add(Calendar.MINUTE, minutes);
            date.add(Calendar.SECOND, seconds);
            date.add(Calendar.MILLISECOND, (int) (songlengthMillis - minutes * 1000 * 60 - seconds * 1000));

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            String formattedDate = dateFormat.format(date.getTime());
            durationInfo += "Time finished: " + formattedDate + ".";
        } else {
            durationInfo = songInfo + "current duration is null";
        }
        BrightSoundUtil.logNextSongDebug("logSongLengthInfo: " + durationInfo);
    }

    /**
     * Clears the metadata fields and the shared cover art; the shared artist, title and path are
     * left as they are.
     */
    private void clearCurrentMetaData() {
        currentArtist = null;
        currentTitle = null;
        currentSongDurationInMillis = null;
        BrightSoundSharedData.setCurrentCoverArt(null);
    }

    private String combineArtistAndTitle(String artist, String title) {
        String result;
        if (artist == null) {
            artist = null;
        }
        if (title != null) {
            if (artist != null) {
                artist += " - ";
            } else {
                artist = "";
            }
            result = artist + title;
        } else {
            result = artist;
        }
        return result;
    }

    private void updateWidgetsInExtraThread(final boolean isPlaying, final String caller) {
        new Thread() {
            @Override
            public void run() {
                updateWidgets(true, "playCurrentAudioCollectionItem");
            }


        }.start();
    }

    /**
     * Refreshes the small, 4x1 and 4x2 widgets with the current label and cover art. Failures are
     * reported instead of thrown, so callers carry on.
     */
    private void updateWidgets(boolean isPlaying, String caller) {
        eventLog.logAsynchronously(EVENT_TYPE_UPDATE_WIDGETS, "Caller: " + caller);
        try {

            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("updateSmallWidgets. Caller: " + caller);
            updateSmallWidgets(isPlaying);

            BrightSoundWidget4x1.updateAllWidgets(this, isPlaying, itemLabelForNotification, BrightSoundSharedData.getCurrentCoverArt());
            BrightSoundWidget4x2.updateAllWidgets(this, isPlaying, itemLabelForNotification, BrightSoundSharedData.getCurrentCoverArt());
        } catch (Throwable e) {
            handleError(new Exception("Could not update widgets", e));
        }
    }

    /**
     * Each small widget gets the pause icon while playing and the play icon otherwise. A tap sends
     * ACTION_TOGGLE_PLAY_PAUSE to this service through an immutable PendingIntent; Android 12 and
     * later require the mutability flag.
     */
    private void updateSmallWidgets(boolean isPlaying) {
        // Get the widget manager and ids for this widget provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), BrightSoundSmallWidget.class));

        String intentAction = ACTION_TOGGLE_PLAY_PAUSE;
        Bitmap newImage;
        try {
            if (isPlaying) {
                newImage = EasyAndroidGUIUtil.loadImage(getApplicationContext().getResources(), R.drawable.widget_icon_pause);
            } else {
                newImage = EasyAndroidGUIUtil.loadImage(getApplicationContext().getResources(), R.drawable.widget_icon_play);
            }
        } catch (Exception e) {
            // If an icon cannot be loaded, no widget is touched.
            handleError(new Exception("Error while updating small widgets", e));
            return;
        }

        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("updating small widgets isPlaying = " + isPlaying);
        for (int i = 0; i < appWidgetIds.length; ++i) {
            int appWidgetID = appWidgetIds[i];

            // Set the play/pause icon and let a click toggle play/pause in this service
            RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.small_widget_layout);

            remoteViews.setImageViewBitmap(R.id.update, newImage);
            appWidgetManager.updateAppWidget(appWidgetID, remoteViews);

            // Request code 0 and the same action for every widget, so all small widgets share one
            // PendingIntent.
            Intent serviceIntent = new Intent(intentAction).setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.update, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
        }
    }

    // ===== MediaPlayer callback methods
    // Called when media player is done playing current song.
    @Override
    public void onCompletion(MediaPlayer player) {
        // Passed to handleOnCompletion, which filters repeated reports for the same playback.
        BrightSoundUtil.logNextSongDebug("onCompletion called");
        handleOnCompletion("media player: onCompletion");
    }

    /**
     * Set to a new UUID in configAndStartMediaPlayer on each start. handledPlaybackCompletions
     * collects the IDs whose completion was already handled, so each start ends at most once.
     */
    private String currentPlaybakID = "";
    private Set<String> handledPlaybackCompletions = new HashSet<String>();

    /**
     * Ends the current item according to the repeat and stop mode. PLAY_CURRENT_ONCE pauses and
     * switches back to PLAY_ALL_ONCE, and REPEAT_CURRENT plays the same index again. Otherwise it
     * moves to the next item; at the end it restarts at index 0 in REPEAT_ALL, or pauses.
     */
    private synchronized void handleOnCompletion(String caller) {
        BrightSoundUtil.logNextSongDebug("handleOnCompletion called. caller = " + caller + ". currentPlaybakID = " + currentPlaybakID);
        if (handledPlaybackCompletions.contains(currentPlaybakID)) {
            BrightSoundUtil.logNextSongDebug("handleOnCompletion was already called for this playback id");
            return;
        }

        // Shared artist, title and path are cleared first, so readers see no item between the end
        // of one item and the start of the next.
        BrightSoundSharedData.setCurrentArtist(null);
        BrightSoundSharedData.setCurrentTitle(null);
        BrightSoundSharedData.setCurrentPath(null);

        // Marked as handled before the work starts. A second report, held back by synchronized,
        // then returns at the check above.
        handledPlaybackCompletions.add(currentPlaybakID);
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug(".");
        EasyDurationNode parentDurationNode = new EasyDurationNode("onCompletion");
        EasyDurationNode currentDurationNode;

        BrightSoundUtil.logPlayerDebug("service: onCompletion: start (002)");
        eventLog.logAsynchronously(EVENT_TYPE_ON_COMLETION, ".");

        currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "playHistory.currentItemFinished()");
        try {
            // The history is told before any mode decision, so the item counts as finished even if
            // the steps below fail.
            playHistory.currentItemFinished(BrightSoundService.this);
        } catch (Throwable e) {
            handleError(e);
        }
        EasyDurationNode.stop(currentDurationNode);

        // Default used if reading the mode fails, so an error falls through to playing the next
        // item.
        BrightSoundOptions.RepeatAndStopMode mode = BrightSoundOptions.RepeatAndStopMode.PLAY_ALL_ONCE;
        try {
            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "getRepeatAndStopMode");
            mode = BrightSoundOptions.getRepeatAndStopMode(da);
            EasyDurationNode.stop(currentDurationNode);
            BrightSoundUtil.logPlayerDebug("service: onCompletion: mode = " + mode);

            if (mode == BrightSoundOptions.RepeatAndStopMode.PLAY_CURRENT_ONCE) {
                // The player has finished, so pauseActionPerformed takes its not-playing shortcut
                // and only turns STARTED into PAUSED; the widgets are then reset.
                pauseActionPerformed();
                updateWidgets(false, "OnCompletion");
                BrightSoundOptions.setRepeatAndStopMode(BrightSoundOptions.RepeatAndStopMode.PLAY_ALL_ONCE, da);
                return;
            } else if (mode == BrightSoundOptions.RepeatAndStopMode.REPEAT_CURRENT) {
                // Selects the same index again and plays it.
                audioCollection.setIndex(audioCollection.getCurrentIndex(), da);
                playCurrentAudioCollectionItem(this, null);
                return;
            }
        } catch (Throwable e) {
            handleError(e);
        }

        // current mode: Stop at end, Auto play
        try {
            currentDurationNode = EasyDurationNode.startChild(parentDurationNode, "next");
            BrightSoundUtil.logPlayerDebug("service: onCompletion: step: next");
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("before next");
            // Returns true only when a forward move found no next item.
            boolean endOfAudioCollectionReached = nextActionPerformed(1, currentDurationNode);
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("after next");
            BrightSoundUtil.logPlayerDebug("service: onCompletion: endOfAudioCollectionReached: " + endOfAudioCollectionReached);

            EasyDurationNode.stop(currentDurationNode);
            if (endOfAudioCollectionReached) {
                // REPEAT_ALL wraps to index 0. If that fails, or in any other mode, playback is
                // paused.
                if (mode == BrightSoundOptions.RepeatAndStopMode.REPEAT_ALL) {
                    try {
                        audioCollection.setIndex(0, da);
                        playCurrentAudioCollectionItem(this, currentDurationNode);
                        return;
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
                pauseActionPerformed();
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("canceled main notification icon");
            }

        } catch (Throwable e) {
            handleError(e);
        }

        BrightSoundUtil.logNextSongDebug("onCompletion duration: \n" + EasyDurationNode.getLabelResults(currentDurationNode));
        BrightSoundUtil.logPlayerDebug("service: onCompletion: end");
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Sets isPrepared and STARTED before starting, so the status tick and pause treat the
        // player as running. It then updates the notification, starts playback under the focus
        // rules, sends status at once and broadcasts the audio session ID.
        BrightSoundUtil.logPlayerDebug("service: onPrepared: start");
        BrightSoundUtil.logNextSongDebug("BrightSoundService: onPrepared: start");
        eventLog.logAsynchronously(EVENT_TYPE_ON_PREPARED, ".");
        BrightSoundUtil.logNextSongDebug("BrightSoundService: onPrepared: called log");
        // The media player is done preparing. That means we can start playing if
        // we have audio focus.
        isPrepared = true;
        BrightSoundUtil.logNextSongDebug("BrightSoundService: onPrepared: set prepared");
        state = ServiceState.STARTED;
        BrightSoundUtil.logNextSongDebug("BrightSoundService: onPrepared: set state");
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("changed state to playing");
        BrightSoundUtil.logNextSongDebug("BrightSoundService: setNotificationAndForeground");
        BrightSoundNotification.setNotificationAndForeground(getApplicationContext(), this, itemLabelForNotification, null, null, null, BrightSoundUtil.IconType.PLAY,
                audioCollection, mainNotification, isStartedInForground);
        isStartedInForground = true;
        BrightSoundUtil.logNextSongDebug("BrightSoundService: configAndStartMediaPlayer");
        // With focus refused and no ducking allowed, this leaves the player paused while the state
        // stays STARTED; onGainedAudioFocus starts it later.
        configAndStartMediaPlayer();
        BrightSoundUtil.logNextSongDebug("BrightSoundService: updateStatus");
        updateStatus();

        BrightSoundUtil.logNextSongDebug("BrightSoundService: broadcastAudioSessionID");
        broadcastAudioSessionID();
        BrightSoundUtil.logNextSongDebug("BrightSoundService: onPrepared: finished");
        BrightSoundUtil.logPlayerDebug("service: onPrepared: finished");
    }

    /**
     * Builds the AUDIO_ITEM_INFO broadcast and mirrors the same values into BrightSoundSharedData.
     * Without a prepared, unpaused player the position comes from the collection. Otherwise it
     * comes from the player, is stored at most every 10 seconds, is passed to the play history and
     * is checked against the sleep time.
     */
    private void sendCurrentStatusInfo() {
        try {
            Intent intent = new Intent("de.renlezo.brightsound.player.action.AUDIO_ITEM_INFO");
            isSendingStatus = true;
            eventLog.logAsynchronously(EVENT_TYPE_SEND_CURRENT_STATUS_INFO, "player != null:" + (player != null) + ", isPrepared: " + isPrepared + ", " + "state = "
                    + state);

            // The event log widget is refreshed on every status tick.
            BrightSoundEventLogWidget.updateAllWidgets(this, eventLog, currentEventType);

            // While paused, preparing or stopped, the collection's stored position is reported and
            // no isPlaying extra is added to the intent.
            if ((player == null) || (!isPrepared) || (state == ServiceState.PAUSED)) {
                if (audioCollection != null) {
                    Integer currentTimeMillis = (int) audioCollection.getCurrentPosInMillis();
                    if (currentTimeMillis != null) {
                        intent.putExtra("position", (int) currentTimeMillis);
                    }
                    BrightSoundSharedData.setCurrentPosInMillis(currentTimeMillis);
                    intent.putExtra("audioCollectionID", audioCollection.getId());
                    BrightSoundSharedData.setCurrentAudioCollectionID(audioCollection.getId());
                } else {
                    BrightSoundSharedData.setCurrentAudioCollectionID(null);
                }
                BrightSoundSharedData.setPlayerPlaying(false);
            } else {
                // The player's duration, when available, replaces the duration read from the
                // collection in shared data.
                Integer duration = player.getDurationIfAvailable();
                if (duration != null) {
                    intent.putExtra("duration", (int) duration);
                }
                BrightSoundSharedData.setCurrentDurationInMillis(duration);
                Integer currentTimeMillis = null;
                if (player != null) {
                    currentTimeMillis = player.getCurrentPositionIfAvailable();
                }
                if (currentTimeMillis != null) {
                    intent.putExtra("position", (int) currentTimeMillis);
                }
                BrightSoundSharedData.setCurrentPosInMillis(currentTimeMillis);
                if (audioCollection != null) {
                    BrightSoundSharedData.setCurrentAudioCollectionID(audioCollection.getId());
                    intent.putExtra("audioCollectionID", audioCollection.getId());
                } else {
                    BrightSoundSharedData.setCurrentAudioCollectionID(null);
                }

                intent.putExtra("isPlaying", player.isPlaying());
                BrightSoundSharedData.setPlayerPlaying(player.isPlaying());
                // Example: a write at t=0 blocks further writes until more than 10000 ms later. A
                // tick at 10001 ms writes, but only if the position differs from the stored one.
                if (lastTimeStatusWasStoredInDB == null || System.currentTimeMillis() - lastTimeStatusWasStoredInDB > WRITE_STATUS_TO_DB_TIME_INTERVAL_IN_MILLIS) {
                    lastTimeStatusWasStoredInDB = System.currentTimeMillis();
                    if ((currentTimeMillis != null) && (audioCollection.getCurrentPosInMillis() != ((int) currentTimeMillis))) {
                        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("saving pos in db");
                        savePosOfCurrentAudioCollectionInDB((int) currentTimeMillis, lastTimeStatusWasStoredInDB, "sendCurrentStatusInfo");
                    }
                }
                // The history receives every playing position and may be given a null position or
                // duration.
                playHistory.currentItemPosChanged(currentTimeMillis, duration);

                // Logs the position at most once per 30 seconds.
                if (currentTimeMillis != null && duration != null && System.currentTimeMillis() - lastPosLoggingTime > 30 * 1000) {
                    BrightSoundUtil.logNextSongDebug("Pos in song: " + (currentTimeMillis / 1000) + "/" + (duration / 1000) + " seconds = " + currentTimeMillis + "/" + duration + " ms");
                    lastPosLoggingTime = System.currentTimeMillis();
                }

                // A sleep time that has passed pauses playback. A one-shot timer is cleared; a
                // repeating one stays set, so pressing play within the next 5 minutes renews it in
                // playActionPerformed.
                if ((sleepTime != null) && (System.currentTimeMillis() >= sleepTime)) {
                    if (repeatSleepTimeInMillis == null) {
                        changeSleepOptions(null, null);
                    }
                    pauseActionPerformed();
                    EasyAndroidGUIUtil.toast(this, "Sleep time has been reached.", 10000);
                }
            }
            // The intent is sent in every case, even when only the collection's position is known.
            sendBroadcast(intent);
        } catch (Throwable e) {
            handleError(e);
        } finally {
            // Cleared in finally, so a failed send does not leave waitUntilFinishedSendingStatus
            // waiting forever.
            isSendingStatus = false;
        }
    }

    /**
     * Sends the player's audio session ID as an ordered broadcast, or 0 if the ID cannot be read,
     * for example with no player.
     */
    private void broadcastAudioSessionID() {
        Intent intent = new Intent("de.renlezo.brightsound.equalizer.action.ACTION_AUDIO_SESSION_ID_CHANGED");
        int audioSessionID = 0;
        try {
            audioSessionID = player.getAudioSessionId();
        } catch (Exception e) {
            //ignore
        }
        try {
            intent.putExtra("audioSessionID", audioSessionID);
            sendOrderedBroadcast(intent, null);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Refreshes lastActiveTime while the player is STARTED, which keeps the polling thread's idle
     * check from stopping the service during playback, then sends status. If reading the state
     * fails, the time is reset to null.
     */
    private void updateStatus() {
        try {
            if ((player != null) && (player.getState() == MediaPlayerWithState.State.STARTED)) {
                lastActiveTime = System.currentTimeMillis();
            }
        } catch (Throwable e) {
            lastActiveTime = null;
            EasyAndroidLogger.error(e);
        }
        sendCurrentStatusInfo();
    }

    /**
     * Saves only when the collection is the one the player was opened for and no next title is
     * being opened. Returns whether it saved.
     */
    private synchronized boolean savePosOfCurrentAudioCollectionInDB(int posInMillis, long currentTime, String caller) {
        try {
            if ((audioCollection != null) && (currentPlayerAudioCollectionID != null) && (audioCollection.getId() == currentPlayerAudioCollectionID)
                    && (!isCurrentlyOpeningNextTitle)) {
                savePosInDB(audioCollection, posInMillis, currentTime);
                return true;
            } else {
                if (BuildConfig.DEBUG)
                    BrightSoundUtil.logDebug(BrightSoundService.this, "BrightSoundService.savePosOfCurrentAudioCollectionInDB (" + caller + "): NOT saving  (audioCollection == null) = "
                            + (audioCollection == null) + " (currentPlayerAudioCollectionID == null) = " + (currentPlayerAudioCollectionID == null)
                            + " (audioCollection.getId() != currentPlayerAudioCollectionID) = " + (audioCollection.getId() != currentPlayerAudioCollectionID) + "isCurrentlyOpeningNextTitle = "
                            + isCurrentlyOpeningNextTitle);
                return false;
            }
        } catch (Exception e) {
            handleError(e);
            return false;
        }
    }

    private synchronized void savePosInDB(AudioCollection audioCollection, int posInMillis, long currentTime) {
        // Updates the in-memory position and access time, then writes both in one database call.
        try {
            // CURRENT PLAY POSITION
            audioCollection.setCurrentPosInMillis(posInMillis);

            // LAST ACCESS TIME
            audioCollection.setLastAccessTime(currentTime);
            da.setPosInMillisAndUpdateLastAccess(audioCollection.getId(), posInMillis);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Announces the new item with its index and, when known, its duration as an ordered broadcast.
     */
    private void sendNewAudioCollectionItemStarted() {
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("1");
        Intent audioItemChangedIntent = new Intent("de.renlezo.brightsound.player.action.AUDIO_ITEM_CHANGED");
        try {
            audioItemChangedIntent.putExtra("audioCollectionCurrentIndex", audioCollection.getCurrentIndex());
            Integer duration = BrightSoundUtil.readDurationIfAvailable(BrightSoundService.this, audioCollection, da, true);
            if (duration != null) {
                audioItemChangedIntent.putExtra("duration", duration);
            }
            sendOrderedBroadcast(audioItemChangedIntent, null);
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("2");
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any other error moves to STOPPED, releases the player and gives up focus, so the next
        // play creates a fresh player. Returning true marks the error as handled, so MediaPlayer
        // does not also call onCompletion.
        eventLog.logAsynchronously(EVENT_TYPE_ON_ERROR, "what = " + what + ", extra = " + extra);
        if ((what == -38) && (extra == 0)) {
            // error (-38, 0) is ignored
            return true;
        }
        BrightSoundUtil.handleError(this, new Exception("Error: what=" + what + ", extra=" + extra), da);
        EasyAndroidGUIUtil.toast(getApplicationContext(), "Media player error! Resetting.", Toast.LENGTH_LONG);
        state = ServiceState.STOPPED;
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("changed state to stopped");
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("error. call relax...");

        relaxResources();
        giveUpAudioFocus();
        return true; // true indicates we handled the error
    }

    // ===== AudioFocusable (focus listener) methods
    @Override
    public void onGainedAudioFocus() {
        // Playback resumes only in STARTED; a PAUSED service stays silent when focus returns.
        eventLog.logAsynchronously(EVENT_TYPE_ON_GAINED_AUDIO_FOCUS, ".");
        audioFocus = AudioFocus.GOT_FOCUS;
        // need to start playback again
        if (state == ServiceState.STARTED)
            configAndStartMediaPlayer();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        eventLog.logAsynchronously(EVENT_TYPE_ON_LOST_AUDIO_FOCUS, ".");
        // Only a playing player is reconfigured; configAndStartMediaPlayer then pauses it or
        // lowers its volume.
        audioFocus = canDuck ? AudioFocus.NO_FOCUS_AND_DUCK_POSSIBLE : AudioFocus.NO_FOCUS_AND_DUCK_IMPOSSIBLE;
        // start/restart/pause media player with new focus settings
        if (player != null && player.isPlaying())
            configAndStartMediaPlayer();
    }

    @Override
    public void onDestroy() {
        // Releases in this order: foreground notification, player, media button receiver, audio
        // focus, then the polling thread.
        eventLog.logAsynchronously(EVENT_TYPE_ON_DESTROY, ".");
        BrightSoundUtil.logPlayerDebug("service: onDestroy: begin");
        // Service is being killed, so make sure we release our resources

        state = ServiceState.STOPPED;
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("changed state to stopped");
        if (BuildConfig.DEBUG)
            EasyAndroidLogger.debug("destroy. call relax...");
        stopForeground(true);
        isStartedInForground = false;
        relaxResources();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, BrightSoundMusicIntentReceiver.class));
        giveUpAudioFocus();

        stopServiceMainThread();

        BrightSoundUtil.logPlayerDebug("service: onDestroy: end");
    }

    /**
     * Starts the polling thread once; a call while it exists does nothing. The lock is the
     * service, which stopServiceMainThread also uses.
     */
    private void initServiceMainThread() {
        synchronized (this) {
            if (serviceMainThread != null) {
                // already initialized
                return;
            }
            serviceMainThread = new ServiceMainThread();
            serviceMainThread.start();
        }
    }

    /**
     * Tells the thread to end after its current wait and drops the reference, so
     * initServiceMainThread can start a new one.
     */
    private synchronized void stopServiceMainThread() {
        if (serviceMainThread != null) {
            serviceMainThread.stopServiceMainThread();
            wantToStop = true;
            serviceMainThread = null;
        }
    }

    /**
     * The first call creates the player with this service as its prepared, completion and error
     * listener and keeps the CPU awake during playback through a partial wake lock. Later calls
     * reset the same player and set the wake mode again.
     */
    private void createOrResetMediaPlayer() {


        if (player == null) {
            player = new BrightSoundMediaPlayer(this, da, eventLog, createDebugLogger(), createBrightSoundMediaListener());
            player.setLooping(false); // true: do not play all, but play first again
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(BrightSoundService.this);
            player.setOnCompletionListener(BrightSoundService.this);
            player.setOnErrorListener(BrightSoundService.this);
            updateCurrentMediaPlayer(player);
        } else {
            player.reset();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            updateCurrentMediaPlayer(player);
        }
    }

    /**
     * Listener for the player's buffering. Progress and buffered flags go to
     * BrightSoundSharedData, errors go to handleError, and start or missing-file errors also set
     * the state to STOPPED.
     */
    private BrightSoundBufferingListener createBrightSoundMediaListener() {
        return new BrightSoundBufferingListener() {

            private int lastPercent = 0;

            @Override
            public void handleUnexpectedErrorOccured(Exception exception, List<Uri> orgFiles, Map<Uri, Uri> convertedFiles, String fileBuffererString) {
                BrightSoundService.this.handleError(new Exception("Unexpected error. Uris: {" + EasyUtil.toString(orgFiles, "'", "'", ", ") + "}, fileBuffererString: '" + fileBuffererString
                        + "', bufferedUris: " + EasyUtil.toString(convertedFiles, "\n - '", "' -> '", "'"), exception));
            }

            @Override
            public void handleCouldNotBufferError(boolean currentTrack, Uri uri, Exception exception) {
                BrightSoundService.this.handleError(new Exception("Media player: Could not buffer. currentFile: " + currentTrack + ", uri: '" + uri + "'", exception));
            }

            @Override
            public void bufferProgress(boolean currentTrack, long totalSize, long bufferedSize, int numberOfTracks, int currentTrackIndex) {
                // Example: 3 tracks, following track index 1 at 50%. Each track is worth 1/3, 1/3
                // is already done before it, and half of 1/3 is added, giving 0.5, stored as 50%.
                // For the current track the plain percent is stored, and a totalSize of 0 counts
                // as 0%.
                int percent;
                if (totalSize != 0) {
                    percent = (int) (bufferedSize * 100 / totalSize);
                } else {
                    percent = 0;
                }
                // Shared data is only touched when the percent changes from the previous call.
                if (lastPercent != percent) {
                    if (BuildConfig.DEBUG)
                        EasyAndroidLogger.debug("Media Player: buffering: " + bufferedSize + " / " + totalSize + " (" + percent + "%)");
                    BrightSoundSharedData.setCurrentSongBuffered(!currentTrack);
                    if (currentTrack) {
                        BrightSoundSharedData.setCurrentSongBufferedPercent(percent);
                    } else {
                        double oneTrackPercent = 1.0 / numberOfTracks;
                        double allTrackPercetns = oneTrackPercent * currentTrackIndex;
                        double currentTrackPercents = percent / 100.0 * oneTrackPercent;
                        BrightSoundSharedData.setNextSongsBufferedPercent((int) ((allTrackPercetns + currentTrackPercents) * 100));
                    }
                    BrightSoundSharedData.setAllSongsBuffered(false);
                }
                lastPercent = percent;
            }

            @Override
            public void currentSongBuffered() {
                // Buffering done flags are set directly, without waiting for a progress change.
                BrightSoundSharedData.setCurrentSongBuffered(true);
            }

            @Override
            public void allBuffered() {
                BrightSoundSharedData.setCurrentSongBuffered(true);
                BrightSoundSharedData.setAllSongsBuffered(true);
            }

            @Override
            public void missingUsernameAndPassword(final String url) {
                EasyAndroidGUIUtil.toast(BrightSoundService.this, "Username/password missing for host '" + url + "'", 4000);
            }

            @Override
            public void handleCouldNotStartPlayerError(Uri uri, Uri uri2, Exception exception) {
                // STOPPED lets next and set-index requests through again after a failed start.
                state = ServiceState.STOPPED;
                BrightSoundService.this.handleError(new Exception("Media player: Could not start player error. source URI: '" + uri + "' local URI: '" + uri2 + "'", exception));
            }

            @Override
            public void handleMissingFile(Uri uri, Uri uri2, File file) {
                state = ServiceState.STOPPED;
                EasyAndroidGUIUtil.toast(BrightSoundService.this, "File does not exist: '" + file.getAbsolutePath() + "'", 5000);
            }

            @Override
            public void mediaPlayerErrorOccured(Exception e) {
                BrightSoundService.this.handleError(new Exception("Unexpected media player error", e));
            }
        };
    }

    /**
     * Passes the player's debug text to the player debug log.
     */
    private MediaPlayerWithState.DebugLogger createDebugLogger() {
        return new MediaPlayerWithState.DebugLogger() {

            @Override
            public void logPlayerDebug(String text) {
                BrightSoundUtil.logPlayerDebug(text);
            }
        };
    }

    /**
     * Waits on the service's own monitor, which this synchronized method holds. wait releases that
     * lock, so other synchronized methods can run during the pause.
     */
    private synchronized void easyWait(long timeout) {
        try {
            wait(timeout);
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e, Toast.LENGTH_SHORT).show();
        }
    }

    private void testEqualizer() {
        try {
            if (!OptionalEqualizer.isEqualizerSupported()) {
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("testEqualizer:Equalizer not supported");
                return;
            }
            if (player == null) {
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("testEqualizer:Player is null");
                return;
            }
            OptionalEqualizer equalizer = new OptionalEqualizer(0, player.getAudioSessionId());
            short numberOfBands = equalizer.getNumberOfBands();
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("testEqualizer:number of bands = " + numberOfBands);
            final short minEQLevel = equalizer.getBandLevelRange()[0]; // in
            // millibel
            final short maxEQLevel = equalizer.getBandLevelRange()[1]; // in
            // millibel
            if (BuildConfig.DEBUG)
                EasyAndroidLogger.debug("testEqualizer:minEQLevel = " + minEQLevel + ", maxEQLevel = " + maxEQLevel);
            for (short i = 0; i < numberOfBands; i++) {
                if (BuildConfig.DEBUG)
                    EasyAndroidLogger.debug("testEqualizer:centerFreq(" + i + "): " + (equalizer.getCenterFreq(i) / 1000) + " Hz");
            }
        } catch (Exception e) {
            EasyAndroidLogger.error(new Exception("testEqualizer:Error occured", e));
        }
    }

    /**
     * Copies the player into the static field read by getCurrentMediaPlayerAudioSessionID.
     */
    private void updateCurrentMediaPlayer(BrightSoundMediaPlayer player) {
        BrightSoundService.currentMediaPlayer = player;
    }

    private ServiceMainThread serviceMainThread = null;
    private SensorManager sensorManager;

    /**
     * Polling loop: waits 1 or 10 seconds, sends status, and ends once the service has been idle
     * longer than MAXIMUM_IDLE_TIME_IN_MILLIS_UNTIL_STOPPING_SERVICE or was asked to stop. After
     * the loop it releases the player, clears the notification and widgets, unregisters the
     * gesture listener and stops the service.
     */
    private class ServiceMainThread extends Thread {
        /**
         * Creation time, used only to tell loops apart in the log text.
         */
        private long serviceHandlerID = System.currentTimeMillis();
        private boolean stopThisServiceMainThread = false;

        public void stopServiceMainThread() {
            this.stopThisServiceMainThread = true;
        }

        @Override
        public void run() {
            try {
                while (!stopThisServiceMainThread) {
                    // Locks the thread object itself, not the service; the waits inside take the
                    // service's lock.
                    synchronized (this) {
                        if (BrightSoundSharedData.isActivityRunning()) {
                            easyWait(UPDATE_TIME_DELAY_IN_MILLIS_IF_ACTIVTIY_IS_RUNNING);
                        } else {
                            easyWait(UPDATE_TIME_DELAY_IN_MILLIS_IF_ACTIVTIY_IS_NOT_RUNNING);
                        }

                        // Checked again after the wait, so a stop request made during the wait
                        // skips the last status update.
                        if (!stopThisServiceMainThread) {
                            updateStatus();
                        }

                        // With no activity recorded, the current epoch time is used instead, so a
                        // service that never played counts as idle for the whole time since the
                        // epoch.
                        long youngestActivityInMillis = EasyUtil.nullValue(getTimeSinceLastActiveInMillis(), System.currentTimeMillis());
                        eventLog.logAsynchronously(EVENT_TYPE_HANDLE_MESSAGE,
                                "main loop (ID:" + serviceHandlerID + "). Seconds idle left before stop: "
                                        + (BrightSoundConstants.MAXIMUM_IDLE_TIME_IN_MILLIS_UNTIL_STOPPING_SERVICE - youngestActivityInMillis));

                        // Stop if activities are inactive for more than 15 minutes:
                        if (youngestActivityInMillis > BrightSoundConstants.MAXIMUM_IDLE_TIME_IN_MILLIS_UNTIL_STOPPING_SERVICE) {
                            // Clears the sleep timer, shows the toast only if playback ever
                            // happened, and saves the cleared timer.
                            changeSleepOptions(null, null);
                            if (getTimeSinceLastActiveInMillis() != null) {
                                EasyAndroidGUIUtil.toast(BrightSoundService.this,
                                        "BrightSound Service inactive for more than 900 seconds.\nStopping service to save battery.", 2000);
                            }
                            stopThisServiceMainThread = true;

                            try {
                                BrightSoundOptions.setSleepTime(da, sleepTime, repeatSleepTimeInMillis);
                            } catch (Exception e) {
                                handleError(new Exception("Could not save sleep options", e));
                            }
                        }
                    }
                }


                Exception handleException = null;
                // Errors from cleanup are kept and reported once at the end, and the later cleanup
                // steps still run.
                if (player != null) {
                    try {
                        stopForeground(true);
                        isStartedInForground = false;
                        relaxResources();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleException = e;
                    }
                }

                // The main notification is cancelled whether or not a player existed.
                notificationManager.cancel(BrightSoundNotification.MAIN_NOTIFICATION_ID);
                updateWidgets(false, "ServiceHandler:" + serviceHandlerID);
                try {
                    player = null;
                    updateCurrentMediaPlayer(player);

                    // The gesture listener is unregistered before stopSelf, so shakes no longer
                    // reach a stopped service.
                    sensorManager.unregisterListener(shakeListener);
                    BrightSoundUtil.logPlayerDebug("service: stopSelf after inactivity (wantToStop = " + wantToStop + ", HandlerID:" + serviceHandlerID + ")");
                    stopSelf();
                } catch (Exception e) {
                    e.printStackTrace();
                    handleException = e;
                }
                if (handleException != null) {
                    handleError(handleException);
                }
                // Lets initServiceMainThread start a fresh loop if the service is started again.
                serviceMainThread = null;
            } catch (Throwable e) {
                handleError(new Exception("Unexpected error occured", e));
            }
        }
    }

    /**
     * Static access for other components. It returns 0 when there is no player or its session
     * cannot be read.
     */
    public static int getCurrentMediaPlayerAudioSessionID() {
        if (currentMediaPlayer == null) {
            return 0;
        }
        try {
            return currentMediaPlayer.getAudioSessionId();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Wraps AudioManager focus requests for the music stream and relays focus changes to the
     * MusicFocusable, which here is this service.
     */
    private class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        AudioManager audioManager;
        MusicFocusable musicFocusable;

        public AudioFocusHelper(Context context, MusicFocusable musicFocusable) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.musicFocusable = musicFocusable;
        }

        /**
         * Requests audio focus. Returns whether request was successful or not.
         */
        public synchronized boolean requestFocus() throws Exception {
            // A missing AudioManager is thrown as an error, which tryToGetAudioFocus reports.
            if (audioManager == null) {
                throw new Exception("audioManager is null");
            }
            // Counts as granted only when AudioManager returns AUDIOFOCUS_REQUEST_GRANTED; any
            // other result counts as refused.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        /**
         * Abandons audio focus. Returns whether request was successful or not.
         */
        public boolean abandonFocus() {
            // Returns true only when abandoning focus is granted; giveUpAudioFocus resets its
            // field only then.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
        }

        /**
         * Called by AudioManager on audio focus changes. We implement this by calling our
         * MusicFocusable appropriately to relay the message.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (musicFocusable == null) return;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    musicFocusable.onGainedAudioFocus();
                    break;
                // Permanent and transient losses are handled alike: without ducking, playback is
                // paused.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    musicFocusable.onLostAudioFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    musicFocusable.onLostAudioFocus(true);
                    break;
                // Other focus changes are ignored.
                default:
            }
        }
    }

    /**
     * Only PREPARING blocks next and set-index requests. STOPPED is also entered after media
     * player errors and failed buffering starts.
     */
    private enum ServiceState {
        STOPPED, // media player is stopped and not prepared to play
        PREPARING, // media player is preparing...
        STARTED, // playback active (media player ready!). (but the we might be ducking..)
        PAUSED, // playback paused (media player ready!)
    }

    /**
     * Starts as NO_FOCUS_AND_DUCK_IMPOSSIBLE until the first granted request.
     */
    private enum AudioFocus {
        // we don't have audio focus, and can't duck (play at a low volume)
        NO_FOCUS_AND_DUCK_IMPOSSIBLE,
        // we don't have focus, but can play at a low volume
        // ("ducking")
        NO_FOCUS_AND_DUCK_POSSIBLE,
        // we have full audio focus
        GOT_FOCUS
    }

}
