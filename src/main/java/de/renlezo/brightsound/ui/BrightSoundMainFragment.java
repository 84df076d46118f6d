/*
 * onCreateView loads the collection named by the arguments and binds each control through wire,
 * which speaks the control's label in speak mode before running its action. Almost every control
 * sends an explicit intent to BrightSoundService. While the fragment is resumed, two receivers
 * copy the playing flag, position and duration from the service's broadcasts into fields, and
 * updateData draws those fields and reloads the collection when flagged. Edits from the item menu,
 * the clipboard and the order actions change the collection through da and end in
 * collectionChanged, which redraws the list and makes the service refresh.
 */
package de.renlezo.brightsound.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.renlezo.brightsound.BrightSoundMainActivity;
import de.renlezo.brightsound.BrightSoundNavigationDrawer;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundSharedData;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.ClipboardAudioItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItems;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.model.AudioCollectionCollection;
import de.renlezo.brightsound.service.BrightSoundService;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist screen: the open audio collection with its items, the transport controls, the
 * seek, volume, buffer and undo bars and the collection panel. It sends the service's actions and
 * shows the player's state from the service's status broadcasts, and the buffering from
 * BrightSoundSharedData.
 */
public class BrightSoundMainFragment extends Fragment {

    private static final String ARG_AUDIO_COLLECTION_ID = "audioCollectionID";
    private static final String ARG_POSITION = "position";

    private BrightSoundDA da;
    private AudioCollection audioCollection;
    private ListView listView;
    private AudioItemListViewAdapter adapter;
    private TextView itemInfoLabel;
    private SeekBar progressBar;
    private View bufferBar;
    private TextView bufferBarMessage;
    private View undoBar;
    private TextView undoBarMessage;
    private ImageButton playOrPauseButton;
    /**
     * The play state the button shows now; it is null before the first draw, so the first
     * updateData always sets an icon and later calls only on a change.
     */
    private Boolean shownPlaying;
    /**
     * Null until updateList first runs with a collection, so the list scrolls to the current title
     * only then and not on each later redraw.
     */
    private Integer shownCurrentIndex;
    /**
     * True while a finger drags the seek bar; updateData then leaves the bar alone, so incoming
     * positions do not pull the thumb back.
     */
    private boolean userSeeking;
    /**
     * The last removed item and its index, for one level of undo; a second removal replaces them.
     */
    private InternalPlaylistAudioItem removedItem;
    private int removedItemIndex;
    /**
     * The player's state as the service's last status broadcast for this collection gave it.
     */
    private boolean playing;
    /**
     * Null until a broadcast for this collection carries a position; until then updateData shows
     * the collection's stored position and duration.
     */
    private Long position;
    private Long duration;
    /**
     * Set by the item-changed broadcast; updateData reloads only when the open collection is the
     * one the service holds, and then clears the flag.
     */
    private boolean itemChanged;

    private final BroadcastReceiver itemChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            itemChanged = true;
            // The duration is replaced, or set to null when the broadcast carries none, so a
            // previous title's length is not shown for the new one.
            duration = intent.hasExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_DURATION) ? (long) intent.getIntExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_DURATION, 0) : null;
            updateData();
        }
    };

    private final BroadcastReceiver itemInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other collections change nothing here, and a missing ID reads as -1;
            // position and duration keep their last values when the broadcast lacks them.
            if (audioCollection != null && intent.getLongExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_AUDIO_COLLECTION_ID, -1) == audioCollection.getId()) {
                playing = intent.getBooleanExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_IS_PLAYING, false);
                if (intent.hasExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_POSITION)) {
                    position = (long) intent.getIntExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_POSITION, 0);
                }
                if (intent.hasExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_DURATION)) {
                    duration = (long) intent.getIntExtra(BrightSoundConstants.PLAYER_EXTRA_NAME_DURATION, 0);
                }
            }
            // Called for every broadcast, foreign ones included, because updateData also shows
            // buffering and reloads on the shared flag.
            updateData();
        }
    };

    /**
     * Restorable: the arguments hold what to open.
     */
    public BrightSoundMainFragment() {
    }

    /**
     * An ID with position 0 opens that collection; a null ID with a position of 1 or more opens
     * the collection at that navigation drawer position, shifted by one.
     */
    public static BrightSoundMainFragment newInstance(BrightSoundMainActivity activity, Long audioCollectionID, int position) {
        BrightSoundMainFragment fragment = new BrightSoundMainFragment();
        Bundle args = new Bundle();
        // The key is left out for a null ID, which loadAudioCollection detects with containsKey
        // before it falls back to the position.
        if (audioCollectionID != null) {
            args.putLong(ARG_AUDIO_COLLECTION_ID, audioCollectionID);
        }
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        da = BrightSoundMainActivity.getDataAccess();
        // The layout is chosen only here, by car mode, so switching the mode has to restart the
        // activity (see toggleCarModeActionPerformed).
        View view = inflater.inflate(BrightSoundMainActivity.isCarMode() ? R.layout.fragment_bright_sound_main_car_mode : R.layout.fragment_bright_sound_main, container, false);
        try {
            // Loaded before the views are bound; on failure the error is shown and the screen is
            // built without a collection.
            loadAudioCollection();
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
        listView = view.findViewById(R.id.main_activity_main_list_view);
        itemInfoLabel = view.findViewById(R.id.main_activity_item_info_label);
        progressBar = view.findViewById(R.id.main_activity_progressBar);
        bufferBar = view.findViewById(R.id.main_activity_bufferbar);
        bufferBarMessage = view.findViewById(R.id.main_activity_bufferbar_message);
        undoBar = view.findViewById(R.id.main_activity_undobar);
        undoBarMessage = view.findViewById(R.id.main_activity_undobar_message);
        playOrPauseButton = view.findViewById(R.id.main_activity_playOrPauseButton);

        wire(view, R.id.main_activity_playOrPauseButton, "Play or pause", new Runnable() {
            public void run() {
                // The action sent follows the playing flag from the last broadcast; the service is
                // not asked.
                startServiceAction(playing ? BrightSoundService.ACTION_PAUSE : BrightSoundService.ACTION_PLAY);
            }
        });
        wire(view, R.id.main_activity_previousTitleButton, "Previous title", new Runnable() {
            public void run() {
                previousActionPerformed();
            }
        });
        wire(view, R.id.main_activity_nextTitleButton, "Next title", new Runnable() {
            public void run() {
                nextActionPerformed();
            }
        });
        wire(view, R.id.main_activity_seekBackwardsButton, "Back 10 seconds", serviceAction(BrightSoundService.ACTION_SEEK_MINUS_10_SECONDS));
        wire(view, R.id.main_activity_seekForwardButton, "Forward 10 seconds", serviceAction(BrightSoundService.ACTION_SEEK_PLUS_10_SECONDS));
        // The seekBy deltas are milliseconds: 600000 is ten minutes and 60000 one minute.
        wire(view, R.id.main_activity_minus_10_minutes, "Back 10 minutes", seekBy(-600000));
        wire(view, R.id.main_activity_minus_1_minute, "Back 1 minute", seekBy(-60000));
        wire(view, R.id.main_activity_minus_10_seconds, "Back 10 seconds", seekBy(-10000));
        wire(view, R.id.main_activity_plus_10_seconds, "Forward 10 seconds", seekBy(10000));
        wire(view, R.id.main_activity_plus_1_minute, "Forward 1 minute", seekBy(60000));
        wire(view, R.id.main_activity_plus_10_minutes, "Forward 10 minutes", seekBy(600000));
        wire(view, R.id.main_activity_bufferring_cancel_button, "Cancel buffering", serviceAction(BrightSoundService.ACTION_CANCEL_BUFFERING));
        wire(view, R.id.main_activity_undo_delete_button, "Undo", new Runnable() {
            public void run() {
                undoRemoveActionPerformed();
            }
        });
        // -1 and 1 step through the collections with wrap-around, see switchCollection.
        wire(view, R.id.main_activity_previousAudioCollectionButton, "Previous audio collection", switchCollection(-1));
        wire(view, R.id.main_activity_nextAudioCollectionButton, "Next audio collection", switchCollection(1));
        wire(view, R.id.main_activity_carModeButton, "Car mode", new Runnable() {
            public void run() {
                toggleCarModeActionPerformed();
            }
        });
        wire(view, R.id.main_activity_speakModeButton, "Speak mode", new Runnable() {
            public void run() {
                toggleSpeakModeActionPerformed();
            }
        });
        wire(view, R.id.main_activity_current_location, "Current title", new Runnable() {
            public void run() {
                if (listView != null && audioCollection != null) {
                    listView.setSelection(audioCollection.getCurrentIndex());
                }
            }
        });

        TextView collectionLabel = view.findViewById(R.id.main_activity_audioCollectionLabel);
        if (collectionLabel != null) {
            collectionLabel.setText(audioCollection == null ? "" : audioCollection.getLabel());
        }
        if (progressBar != null) {
            // Only releasing the thumb seeks, so one drag sends one seek, to the final progress in
            // milliseconds.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    userSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    userSeeking = false;
                    seekTo(seekBar.getProgress());
                }
            });
        }
        initVolumePanel(view);
        updateSpeakModeButton(view);
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // The list position is the item index the service should jump to.
                    startService(serviceIntent(BrightSoundService.ACTION_SET_ITEM_INDEX).putExtra(BrightSoundService.EXTRA_NAME_ITEM_INDEX, position));
                }
            });
            updateList();
        }
        updateData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers exist only between onResume and onPause, each registered and unregistered
        // once, so the fields keep their values while the screen is hidden.
        getActivity().registerReceiver(itemInfoReceiver, new IntentFilter(BrightSoundConstants.PLAYER_ACTION_AUDIO_ITEM_INFO));
        getActivity().registerReceiver(itemChangedReceiver, new IntentFilter(BrightSoundConstants.PLAYER_ACTION_AUDIO_ITEM_CHANGED));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(itemInfoReceiver);
        getActivity().unregisterReceiver(itemChangedReceiver);
        super.onPause();
    }

    private void loadAudioCollection() throws Exception {
        // Missing arguments count as an empty bundle, which gives position 0 and so no collection.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int position = args.getInt(ARG_POSITION, 0);
        audioCollection = null;
        if (args.containsKey(ARG_AUDIO_COLLECTION_ID)) {
            audioCollection = da.getAudioCollection(args.getLong(ARG_AUDIO_COLLECTION_ID));
        } else if (position >= 1) {
            List<AudioCollection> all = da.getAllAudioCollections();
            // Drawer positions are shifted by one and by the drawer's first collection index:
            // position p opens list entry p - 1 -
            // FIRST_AUDIO_COLLECITON_INDEX_IN_NAVIGATIONAL_DRAWER, and an index outside the list
            // leaves the collection null.
            int index = position - 1 - BrightSoundNavigationDrawer.FIRST_AUDIO_COLLECITON_INDEX_IN_NAVIGATIONAL_DRAWER;
            if (index >= 0 && index < all.size()) {
                audioCollection = all.get(index);
            }
        }
        if (audioCollection != null) {
            // Each loaded collection is initialised with the activity and da before this screen
            // reads its items or positions.
            audioCollection.init(getActivity(), da);
        }
    }

    /**
     * A control either runs its action, or in speak mode says what it does first.
     */
    private void wire(View root, int viewID, final String text, final Runnable action) {
        View view = root.findViewById(viewID);
        // A control absent from the inflated layout, normal or car mode, is skipped.
        if (view == null) {
            return;
        }
        final SwipeViewItem item = new SwipeViewItem(view, new StringMethod() {
            @Override
            public String getString() {
                return text;
            }
        }, action);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // In speak mode the label is spoken and the action still runs right after; an
                    // exception from either is reported.
                    if (BrightSoundOptions.getSpeakMode(da)) {
                        BrightSoundMainActivity.getSpeakUtil().sayText(getActivity(), item.getTextToSayMethod().getString());
                    }
                    item.getAction().run();
                } catch (Exception e) {
                    BrightSoundUtil.handleError(getActivity(), e, da, true);
                }
            }
        });
    }

    private Intent serviceIntent(String action) {
        return new Intent(action).setPackage(getActivity().getPackageName());
    }

    private void startService(Intent intent) {
        getActivity().startService(intent);
    }

    private void startServiceAction(String action) {
        startService(serviceIntent(action));
    }

    private Runnable serviceAction(final String action) {
        return new Runnable() {
            public void run() {
                startServiceAction(action);
            }
        };
    }

    private Runnable seekBy(final int deltaInMillis) {
        return new Runnable() {
            public void run() {
                Long pos = position;
                // An unknown position counts as 0, and the target stays at or above 0 and, when
                // the duration is known, at or below it: at 30000 ms, minus 60000 gives 0; at
                // 150000 ms with a duration of 200000, plus 60000 gives 200000.
                long target = Math.max(0, (pos == null ? 0 : pos) + deltaInMillis);
                if (duration != null) {
                    target = Math.min(target, duration);
                }
                seekTo((int) target);
            }
        };
    }

    /**
     * Shared by the seek bar and seekBy; the position goes to the service in milliseconds.
     */
    private void seekTo(int posInMillis) {
        startService(serviceIntent(BrightSoundService.ACTION_SEEK).putExtra(BrightSoundService.EXTRA_NAME_SEEK_POS_IN_MILLIS, posInMillis));
    }

    private Runnable switchCollection(final int direction) {
        return new Runnable() {
            public void run() {
                BrightSoundMainActivity activity = (BrightSoundMainActivity) getActivity();
                AudioCollectionCollection collections = activity.getAudioCollectionCollection();
                if (collections == null || collections.getIdList().isEmpty()) {
                    return;
                }
                int size = collections.getIdList().size();
                // The double modulo wraps both ways, since Java's % keeps the sign: index 0,
                // direction -1, size 4 gives ((-1 % 4) + 4) % 4 = 3, and index 3, direction 1
                // gives 0.
                int index = ((activity.getCurrentAudioCollectionIndex() + direction) % size + size) % size;
                activity.setCurrentAudioCollectionIndex(index);
                long id = collections.getIdList().get(index);
                try {
                    // The access time is stored before the collection is opened; if storing fails,
                    // the error is shown and the collection is opened anyway.
                    da.setAudioCollectionLastAccess(id, System.currentTimeMillis());
                } catch (Exception e) {
                    BrightSoundUtil.handleError(activity, e, da, true);
                }
                activity.openAudioCollection(id);
            }
        };
    }

    private void initVolumePanel(View root) {
        SeekBar volume = root.findViewById(R.id.main_activity_volume_seek_bar);
        if (volume == null) {
            return;
        }
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The bar works in the music stream's own volume steps, from 0 to its maximum.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves by the user are written, so setting the initial progress does not
                // write the volume back; the flag 0 shows no system volume panel.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void toggleCarModeActionPerformed() {
        try {
            // The new mode takes effect through restart, because the layout is chosen only in
            // onCreateView.
            BrightSoundOptions.setCarMode(da, !BrightSoundOptions.getCarMode(da));
            ((BrightSoundMainActivity) getActivity()).restart();
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    private void toggleSpeakModeActionPerformed() {
        try {
            boolean speakMode = !BrightSoundOptions.getSpeakMode(da);
            BrightSoundOptions.setSpeakMode(da, speakMode);
            // getView can be null here, and updateSpeakModeButton then finds no button.
            updateSpeakModeButton(getView());
            EasyAndroidGUIUtil.toast(getActivity(), speakMode ? "Speak mode on" : "Speak mode off", 2000);
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    private void updateSpeakModeButton(View root) {
        ImageButton button = root == null ? null : (ImageButton) root.findViewById(R.id.main_activity_speakModeButton);
        if (button == null) {
            return;
        }
        try {
            // The icon shows the action the button will take: disable while speak mode is on,
            // enable while it is off.
            button.setImageResource(BrightSoundOptions.getSpeakMode(da) ? R.drawable.disable_speak_mode : R.drawable.enable_speak_mode);
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    /**
     * Shows the player's state; called every 500 ms, also before the view exists. The collection
     * is read again when the service or the remote control changed it.
     */
    public void updateData() {
        // There is nothing to draw before the view exists or after the fragment has left its
        // activity.
        if (getView() == null || getActivity() == null) {
            return;
        }
        try {
            Long currentID = BrightSoundSharedData.getCurrentAudioCollectionID();
            // Only the collection the service currently holds gets item-change reloads and the
            // buffer bar.
            boolean isOpenCollection = audioCollection != null && currentID != null && currentID == audioCollection.getId();
            // Either trigger reloads: the shared flag, or an item change on the collection the
            // service holds; both are cleared before the reload.
            if (BrightSoundSharedData.isActivityAudioCollectionUpdateNeeded() || (itemChanged && isOpenCollection)) {
                BrightSoundSharedData.setActivityAudioCollectionUpdateNeeded(false);
                itemChanged = false;
                loadAudioCollection();
                updateList();
            }
            // The icon is set only when the shown state differs, which spares a redraw on every
            // call.
            if (playOrPauseButton != null && (shownPlaying == null || shownPlaying != playing)) {
                playOrPauseButton.setImageResource(playing ? R.drawable.pause : R.drawable.play);
                shownPlaying = playing;
            }
            Long pos = position;
            Long shownDuration = duration;
            // Without a broadcast position, both the position and the duration come from the
            // collection's stored values, so the two belong together.
            if (pos == null && audioCollection != null) {
                pos = audioCollection.getCurrentPosInMillis();
                shownDuration = audioCollection.getCurrentDurationInMillis();
            }
            if (progressBar != null && !userSeeking) {
                // An unknown duration gives a bar of length 0.
                progressBar.setMax(shownDuration == null ? 0 : shownDuration.intValue());
                progressBar.setProgress(pos == null ? 0 : pos.intValue());
            }
            if (itemInfoLabel != null) {
                itemInfoLabel.setText(createItemInfo(pos, shownDuration));
            }
            if (bufferBar != null) {
                // The bar shows only while the open collection is the current one and its title is
                // not fully buffered, e.g. "Buffering... 40% (next titles: 10%)"; the part in
                // brackets is dropped once all titles are buffered.
                boolean buffering = isOpenCollection && !BrightSoundSharedData.isCurrentSongBuffered();
                bufferBar.setVisibility(buffering ? View.VISIBLE : View.GONE);
                bufferBarMessage.setText("Buffering... " + BrightSoundSharedData.getCurrentSongBufferedPercent() + "%"
                        + (BrightSoundSharedData.isAllSongsBuffered() ? "" : " (next titles: " + BrightSoundSharedData.getNextSongsBufferedPercent() + "%)"));
            }
        } catch (Exception e) {
            // Failures are only logged as warnings, so repeated calls do not toast the same error
            // again and again.
            BrightSoundUtil.logWarning(getActivity(), e);
        }
    }

    private String createItemInfo(Long pos, Long duration) {
        // A missing or empty collection shows no line at all.
        if (audioCollection == null || audioCollection.getItems() == null || audioCollection.getItems().getSize() == 0) {
            return "";
        }
        int index = audioCollection.getCurrentIndex();
        String artist = audioCollection.getItems().getArtistName(index);
        String title = audioCollection.getItems().getTitleName(index);
        // Without a title, the last segment of the path names the item; without an artist, the " -
        // " is left out.
        String name = (artist == null ? "" : artist + " - ") + (title == null ? "" + BrightSoundUtil.filePathOrUriToUriOrNull(audioCollection.getItems().getPath(index)).getLastPathSegment() : title);
        // Positions count from 1, e.g. "3/12: Artist - Title  1:05 / 3:40".
        return (index + 1) + "/" + audioCollection.getItems().getSize() + ": " + name + "  " + formatTime(pos) + " / " + formatTime(duration);
    }

    private static String formatTime(Long millis) {
        if (millis == null) {
            return "?";
        }
        long seconds = millis / 1000;
        // Minutes are not split into hours: 3,725,000 ms gives "62:05", and 65,000 ms gives
        // "1:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Draws the list again, e.g. after the path details option changed.
     */
    public void updateList() {
        if (listView == null || getActivity() == null) {
            return;
        }
        try {
            // A new adapter on every call, so a changed path details option is picked up too.
            adapter = new AudioItemListViewAdapter(getActivity(), audioCollection, BrightSoundOptions.getShowPathDetailsInPlaylist(da), new AudioItemListViewAdapter.AudioItemListViewAdapterListener() {
                @Override
                public void listMenuActionPerformed(View menuButtonView, int index) {
                    showItemMenu(menuButtonView, index);
                }
            });
            listView.setAdapter(adapter);
            // Scrolling to the current title happens only on the first draw, so later redraws do
            // not jump back to it.
            if (audioCollection != null && shownCurrentIndex == null) {
                listView.setSelection(audioCollection.getCurrentIndex());
            }
            shownCurrentIndex = audioCollection == null ? null : audioCollection.getCurrentIndex();
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    private void showItemMenu(View anchor, final int index) {
        PopupMenu menu = new PopupMenu(getActivity(), anchor);
        menu.inflate(R.menu.playlist_context_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the click as handled.
                itemMenuActionPerformed(item.getItemId(), index);
                return true;
            }
        });
        menu.show();
    }

    /**
     * One entry of the item menu, for the item at index.
     */
    private void itemMenuActionPerformed(int menuItemID, final int index) {
        try {
            if (menuItemID == R.id.playlist_context_menu_play_next) {
                // The target is right after the current item: with current 4, item 7 goes to 5,
                // and an item before it, e.g. 2, goes to 4 itself.
                int current = audioCollection.getCurrentIndex();
                audioCollection.moveItem(index, index > current ? current + 1 : current, da);
                collectionChanged();
            } else if (menuItemID == R.id.playlist_context_menu_set_pos) {
                EasyAndroidGUIUtil.showInputDialog(getActivity(), "Set position", "New position (1 - " + audioCollection.getItems().getSize() + "):", "" + (index + 1), new EasyAndroidGUIUtil.InputDialogListener() {
                    @Override
                    public void okActionPerformed(String input) {
                        try {
                            // The input is 1-based and clamped to 1 .. size: with 12 items, "0"
                            // gives 1 and "99" gives 12; text that is not a number throws and is
                            // reported.
                            int newPosition = Math.max(1, Math.min(audioCollection.getItems().getSize(), Integer.parseInt(input.trim())));
                            audioCollection.moveItem(index, newPosition - 1, da);
                            collectionChanged();
                        } catch (Exception e) {
                            BrightSoundUtil.handleError(getActivity(), e, da, true);
                        }
                    }

                    @Override
                    public void cancelActionPerformed() {
                    }
                });
            } else if (menuItemID == R.id.playlist_context_menu_remove) {
                // Only the latest removal can be undone, as removedItem is overwritten.
                removedItem = audioCollection.removeItem(index, da);
                removedItemIndex = index;
                collectionChanged();
                if (undoBar != null) {
                    undoBarMessage.setText("Removed: " + itemName(removedItem));
                    undoBar.setVisibility(View.VISIBLE);
                }
            } else if (menuItemID == R.id.playlist_context_menu_copy_add) {
                // Copy-add appends to what the clipboard holds; clipboard text from elsewhere
                // parses to an empty list, so it is replaced.
                List<ClipboardAudioItem> items = readClipboard();
                items.add(toClipboardItem(index));
                writeClipboard(items);
            } else if (menuItemID == R.id.playlist_context_menu_copy_replace) {
                List<ClipboardAudioItem> items = new ArrayList<>();
                items.add(toClipboardItem(index));
                writeClipboard(items);
            } else if (menuItemID == R.id.playlist_context_menu_paste) {
                paste(index);
            } else if (menuItemID == R.id.playlist_context_menu_show_details) {
                // An unknown duration is shown as "?".
                Long duration = audioCollection.getItems().getDurationInMillis(index);
                EasyAndroidGUIUtil.showMessageDialog(getActivity(), "Details",
                        "Artist: " + audioCollection.getItems().getArtistName(index)
                                + "\nTitle: " + audioCollection.getItems().getTitleName(index)
                                + "\nAlbum: " + audioCollection.getItems().getAlbumName(index)
                                + "\nPath: " + audioCollection.getItems().getPath(index)
                                + "\nDuration: " + formatTime(duration));
            }
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    private static String itemName(InternalPlaylistAudioItem item) {
        return item.getTitleName() != null ? item.getTitleName() : item.getPath();
    }

    private void undoRemoveActionPerformed() {
        // A second undo after a successful one does nothing, as removedItem is cleared.
        if (removedItem == null) {
            return;
        }
        try {
            audioCollection.addItem(removedItem, removedItemIndex - 1, da);
            removedItem = null;
            undoBar.setVisibility(View.GONE);
            collectionChanged();
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    private ClipboardAudioItem toClipboardItem(int index) {
        return new ClipboardAudioItem(audioCollection.getItems().getArtistName(index), audioCollection.getItems().getTitleName(index), audioCollection.getItems().getPath(index));
    }

    private List<ClipboardAudioItem> readClipboard() {
        String text = EasyAndroidUtil.getTextFromClipboard(getActivity());
        try {
            // An empty clipboard gives an empty list.
            return text == null ? new ArrayList<ClipboardAudioItem>() : ClipboardAudioItem.parseAudioItemList(text);
        } catch (Exception e) {
            // Text of another app is no list of items.
            return new ArrayList<>();
        }
    }

    private void writeClipboard(List<ClipboardAudioItem> items) throws Exception {
        // The items go in as XML text from ClipboardAudioItem, which readClipboard parses back.
        EasyAndroidUtil.copyTextToClipboard(getActivity(), ClipboardAudioItem.toXMLString(items));
        EasyAndroidGUIUtil.toast(getActivity(), items.size() + " item(s) in the clipboard", 2000);
    }

    /**
     * Inserts the clipboard's items after the item at index (-1: at the front).
     */
    private void paste(int index) throws Exception {
        List<ClipboardAudioItem> clipboardItems = readClipboard();
        if (clipboardItems.isEmpty()) {
            EasyAndroidGUIUtil.toast(getActivity(), "The clipboard holds no items", 2000);
            return;
        }
        // Pasted items carry only artist, title and path; other data, such as the duration, stays
        // unset.
        List<InternalPlaylistAudioItem> items = new ArrayList<>();
        for (ClipboardAudioItem clipboardItem : clipboardItems) {
            InternalPlaylistAudioItem item = new InternalPlaylistAudioItem();
            item.setArtistName(clipboardItem.getArtist());
            item.setTitleName(clipboardItem.getTitle());
            item.setPath(clipboardItem.getPath());
            items.add(item);
        }
        addItems(new InternalPlaylistAudioItems(items), index);
    }

    private void addItems(InternalPlaylistAudioItems items, int afterIndex) throws Exception {
        // A collection of another type is turned into an internal playlist before any items are
        // added to it.
        if (audioCollection.getType() != AudioCollection.Type.INTERNAL_PLAYLIST) {
            audioCollection.convertToInternalPlaylist(da);
        }
        audioCollection.addAudioCollectionItems(getActivity(), items, afterIndex, da);
        collectionChanged();
    }

    /**
     * After an edit the list is drawn again and the service reloads the collection.
     */
    private void collectionChanged() {
        updateList();
        // Every edit ends here: the list is redrawn first, then the service reloads the changed
        // collection.
        startServiceAction(BrightSoundService.ACTION_REFRESH);
    }

    /**
     * Public actions that send the same service intents as the on-screen buttons.
     */
    public void playActionPerformed() {
        startServiceAction(BrightSoundService.ACTION_PLAY);
    }

    public void pauseActionPerformed() {
        startServiceAction(BrightSoundService.ACTION_PAUSE);
    }

    public void previousActionPerformed() {
        startServiceAction(BrightSoundService.ACTION_PREV);
    }

    public void nextActionPerformed() {
        startServiceAction(BrightSoundService.ACTION_NEXT);
    }

    public void orderActionPerformed(AudioCollection.OrderType orderType) {
        if (audioCollection == null) {
            return;
        }
        try {
            audioCollection.order(orderType, da);
            collectionChanged();
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    public void copyPlaylistToClipboardActionPerformed() {
        if (audioCollection == null) {
            return;
        }
        try {
            List<ClipboardAudioItem> items = new ArrayList<>();
            for (int i = 0; i < audioCollection.getItems().getSize(); i++) {
                items.add(toClipboardItem(i));
            }
            writeClipboard(items);
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    public void pastePlaylistFromClipboardActionPerformed() {
        if (audioCollection == null) {
            return;
        }
        try {
            // Pasting after the last index appends at the end; an empty collection gives -1, which
            // inserts at the front.
            paste(audioCollection.getItems().getSize() - 1);
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }

    public void exportPlaylistActionPerformed() {
        if (audioCollection != null) {
            BrightSoundUtil.handleExportXSPFAction(getActivity(), da, audioCollection);
        }
    }

    /**
     * Appends the items to the open collection (the caller's spelling).
     */
    public void addToAudioCollecitonActionPerformed(AudioCollection addedAudioCollection, InternalPlaylistAudioItems items) {
        if (audioCollection == null) {
            return;
        }
        try {
            // As with paste, size - 1 appends after the last item.
            addItems(items, audioCollection.getItems().getSize() - 1);
            EasyAndroidGUIUtil.toast(getActivity(), items.getSize() + " item(s) added", 2000);
        } catch (Exception e) {
            BrightSoundUtil.handleError(getActivity(), e, da, true);
        }
    }
}
