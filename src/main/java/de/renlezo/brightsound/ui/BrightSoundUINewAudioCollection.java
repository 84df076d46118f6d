/*
 * Guides the user through chains of dialogs that build an audio collection from media-store
 * artists, albums or titles, local or SFTP/SMB files and directories, M3U or XSPF playlist files,
 * or another stored collection. The mode field, set on each entry point, decides the ending: NEW
 * asks for a unique name, writes the collection through the data-access object and starts the
 * player by label, while ADD skips both and hands the items to the listener's addAudioCollection.
 * Every path except the XSPF import ends in callListener. Opening network or local start folders,
 * expanding directories, browsing servers and testing connections run in AsyncTasks whose
 * onPostExecute carries on in the UI. The media-store listing and its selection callback share the
 * label map and the chosen type through fields, so a listing must be built before its callback
 * reads them.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.ArtistAlbumNamesWithNumberOfTitles;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.AudioItems;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundOptions;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItems;
import de.renlezo.brightsound.bl.M3UPlaylistFileAudioCollection;
import de.renlezo.brightsound.bl.MediaStoreAudioItems;
import de.renlezo.brightsound.bl.MediaStoreDA;
import de.renlezo.brightsound.bl.NetworkConnection;
import de.renlezo.brightsound.bl.NetworkConnection.NetworkConnectionType;
import de.renlezo.brightsound.bl.SFTPVirtualFile;
import de.renlezo.brightsound.bl.SMBVirtualFile;
import de.renlezo.brightsound.bl.bufferedmedia.NetworkConnectionManager;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.exception.BrightSoundNetworkException;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.LocalVirtualFile;
import de.renlezo.generalclasses.android.bl.VirtualFile;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.ConfirmDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.FileDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.InputDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.MultiSelectStringDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.MultiVirtualFileDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.SelectOrLongClickStringDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.SelectStringDialogListener;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil.SizeUnit;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.ErrorHandler;
import de.renlezo.generalclasses.bl.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Handles dialogs that create a new {@link AudioCollection}
 *
 */
public class BrightSoundUINewAudioCollection {
    /**
     * Both labels are added only when the relative path is not empty: the up entry first and the
     * choose entry last, around the subdirectory names.
     */
    private static final String LABEL_UP = "<UP>";
    private static final String LABEL_CHOOSE = "<CHOOSE>";
    /**
     * Prefilled into the port field of every new connection dialog; for SMB that field is hidden
     * but still parsed, so a new SMB connection stores this value too.
     */
    private static final int SFTP_DEFAULT_PORT = 22;
    /**
     * First entry of the network location list; clicks compare against it with equals to tell it
     * apart from saved connection names.
     */
    private final String NEW_NETWORK_LOCATION_LABEL = "New...";

    /**
     * Picks which media-store listing is built; it decides how each list label is formed and
     * whether the second element of a stored pair is read as album or title in
     * createMediaStoreAudioItems.
     */
    public enum ArtistAlbumTitle{ARTIST, ALBUM, ALBUM_WITH_AT_LEAST_X_TITLES, TITLE}

    private Activity activity;
    private BrightSoundDA da;
    private UINewAudioCollectionListener startPlayerListener;
    private ImportXSPFListener importXSPFListener;
    /**
     * Set by each entry point before any dialog opens and read again in every later callback, so
     * it must not change while a chain of dialogs is open.
     */
    private Mode mode;
    /**
     * Rebuilt on each media-store listing; maps the text shown in the list to (artist, album or
     * title, or null for artists); as a TreeMap its keys come out sorted, which sets the list
     * order, and a label put twice keeps only the last pair.
     */
    private SortedMap<String, Pair<String, String>> labelToArtistAndItemNameMap = null;
    /**
     * Remembers the listing type so the multi-select callback can pass it on after the method that
     * built the listing has returned.
     */
    private ArtistAlbumTitle artistAlbumTitleType = null;
    /**
     * width and height for icons (square)
     */
    private double maxImageSizeInCM;
    /**
     * Text size for dialog entries; together with maxImageSizeInCM it is scaled up on tablets in
     * the constructor.
     */
    private double textSizeInDIP;

    /**
     * NEW ends with a stored, named collection and a player start; ADD ends with
     * addAudioCollection and no write to the database.
     */
    public enum Mode {
        NEW, ADD;
    }

    /**
     * Keeps collaborators and sets dialog sizes; the listeners are used at the end of each chain,
     * the XSPF one only for XSPF imports.
     */
    public BrightSoundUINewAudioCollection(Activity activity, BrightSoundDA da, UINewAudioCollectionListener startPlayerListener, ImportXSPFListener importXSPFListener) {
        this.activity = activity;
        this.importXSPFListener = importXSPFListener;
        this.startPlayerListener = startPlayerListener;
        this.da = da;

        this.maxImageSizeInCM = 0.6;
        this.textSizeInDIP = 20;
        // On a tablet the icon edge goes from 0.6 to 1.2 cm and the text from 20 to 30 DIP;
        // elsewhere the defaults stay.
        if (BrightSoundUtil.runsOnTablet(activity)) {
            this.maxImageSizeInCM *= 2;
            this.textSizeInDIP *= 1.5;
        }

    }


    /**
     * Shows the dialog with all available options.<br>
     * Is stopped if one of the sub-actions is canceled. E.g. if the user cancels the "select title" dialog, the whole action will be aborted.
     */
    public void newAudioCollectionActionPerformed(Mode mode, ErrorHandler virtualFileErrorHandler) {
        // Kept in a field because every later step and callListener read it.
        this.mode = mode;

        // Each entry pairs an icon with a label; the label text is also the key matched by equals
        // in the selection callback below, so renaming an entry needs the matching branch renamed
        // too.
        List<android.util.Pair<Bitmap, String>> items = new ArrayList<android.util.Pair<Bitmap, String>>();
        try {
            // The playlist maker entry appears only in NEW mode and only if either of its two app
            // variants is installed.
            if ((BrightSoundUtil.isBrightPlaylistMakerBetaInstalled(activity) || BrightSoundUtil.isBrightPlaylistMakerInstalled(activity))) {
                if (mode == Mode.NEW) {
                    items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.playlist_import), "Create Playlist with Bright Playlist Maker..."));
                }
            }
            // Shared entries shown in both modes; the dialog lists entries in the order they are
            // added here.
            items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.album), "Album"));
            items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.album), "Album with 5 titles or more"));
            items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.title), "Title"));
            items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.artist), "Artist"));
            // Importing a playlist file is offered only when creating a new collection.
            if (mode == Mode.NEW) {
                items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.playlist_import), "XSPF or M3U Playlist"));
            }
            items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.remote_dir), "Network"));
            // Adding another stored collection is offered only in ADD mode, since it merges that
            // collection's items into the current one.
            if (mode == Mode.ADD) {
                items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.playlist_import), "Other Bright Sound Playlist"));
            }
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
            return;
        }
        // The chosen label picks the next step; cancel ends the whole chain with no further
        // action.
        EasyAndroidGUIUtil.showSelectImageAndStringDialog(activity, "New Audio Collection...", items, maxImageSizeInCM, maxImageSizeInCM, textSizeInDIP, SizeUnit.DIP, new SelectStringDialogListener() {

            @Override
            public void okActionPerformed(String selected) {
                if (selected.equals("XSPF or M3U Playlist")) {
                    newPlaylistFileActionPerformed();
                } else if (selected.equals("Audio File/Directory")) {
                    newFileOrDirectoryActionPerformed(null, virtualFileErrorHandler);
                } else if (selected.equals("Path")) {
                    newMediaStoreTypeRelativePathActionPerformed("");
                } else if (selected.equals("Artist")) {
                    newMediaStoreTypeAudioCollectionActionPerformed(ArtistAlbumTitle.ARTIST);
                } else if (selected.equals("Album")) {
                    newMediaStoreTypeAudioCollectionActionPerformed(ArtistAlbumTitle.ALBUM);
                } else if (selected.equals("Album with 5 titles or more")) {
                    newMediaStoreTypeAudioCollectionActionPerformed(ArtistAlbumTitle.ALBUM_WITH_AT_LEAST_X_TITLES);
                } else if (selected.equals("Title")) {
                    newMediaStoreTypeAudioCollectionActionPerformed(ArtistAlbumTitle.TITLE);
                } else if (selected.equals("Create Playlist with Bright Playlist Maker...")) {
                    openBrightPlaylistMakerActionPerformed();
                } else if (selected.equals("Network")) {
                    newNetwortAudioCollectionActionPerformed(virtualFileErrorHandler);
                } else if (selected.equals("Other Bright Sound Playlist")) {
                    addNewOtherAudioCollectionActionPerformed();
                } else {
                    // Reached for any label that matches none of the branches above.
                    EasyAndroidGUIUtil.showMessageDialog(activity, "Not Implemented", "Sorry! Not imolemented, yet");
                }
            }

            @Override
            public void cancelActionPerformed() {
                //do nothing
            }
        });

    }

    /**
     * Starts the external playlist maker app; failures while building or starting the intent are
     * reported instead of thrown.
     */
    private void openBrightPlaylistMakerActionPerformed() {
        try {
            Intent intent = BrightSoundUtil.getCreatePlaylistWithBrightPlaylistMakerIntent(activity);
            activity.startActivity(intent);
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }

    }

    /**
     * In ADD mode the default label is used as is with no name prompt; in NEW mode the user types
     * a name, and a name already taken brings the prompt back with a suggestion.
     */
    private void newMediaStoreTypeAudioCollectionActionPerformed(final ArtistAlbumTitle type, final List<Pair<String, String>> artistAndItemList, String defaultLabel) {
        if (mode == Mode.ADD) {
            createNewMediaStoreTypeAudioCollectionActionPerformed(type, artistAndItemList, defaultLabel);
        } else {
            EasyAndroidGUIUtil.showInputDialog(activity, "Audio Collection Name", "Name: ", defaultLabel, new InputDialogListener() {

                @Override
                public void okActionPerformed(String input) {
                    try {
                        // Compared exactly as typed, without trimming; if reading the existing
                        // labels throws, the error is reported and creation still goes on with the
                        // typed name.
                        if (da.getAudioCollectionLabelsOrderedByLastAccess().contains(input)) {
                            EasyAndroidGUIUtil.toast(activity, "There already is an Audio Collection with name '" + input
                                    + "'. Please choose a different name", 2000);
                            // The suggestion is derived from the default label, not the typed one:
                            // default "Abba", typed "Queen" which exists, next prompt offers "Abba
                            // (2)" if that label is free.
                            newMediaStoreTypeAudioCollectionActionPerformed(type, artistAndItemList, getNextSuggestedLabel(defaultLabel));
                            return;
                        }
                    } catch (Exception e) {
                        BrightSoundUtil.handleError(activity, e, da, true);
                    }

                    createNewMediaStoreTypeAudioCollectionActionPerformed(type, artistAndItemList, input);
                }

                @Override
                public void cancelActionPerformed() {
                    //do nothing
                }
            });

        }
    }

    /**
     * Expects a non-empty list, which both callers ensure; local picks (no connection) first
     * remember their parent folder, then a default name is made from the first names before the
     * name step.
     */
    private void newFileOrDirectoryActionPerformed(NetworkConnection network, List<VirtualFile> fileOrDirs) {
        if (network==null) {
            saveLastOpenedPath(fileOrDirs);
        }
        
        String defaultLabel = fileOrDirs.get(0).getName();
        // One item keeps its own name; two give "Mix: x and y, ..."; three or more give "Mix: x,
        // y, ..." from only the first two names.
        if (fileOrDirs.size() == 1) {
            VirtualFile fileOrDir = fileOrDirs.get(0);
            newFileOrDirectoryActionPerformed(Collections.<VirtualFile> singletonList(fileOrDir), fileOrDir.getName());
        } else if (fileOrDirs.size() == 2) {
            newFileOrDirectoryActionPerformed(fileOrDirs, "Mix: " + fileOrDirs.get(0).getName() + " and " + fileOrDirs.get(1).getName() + ", ...");
        } else if (fileOrDirs.size() > 2) {
            newFileOrDirectoryActionPerformed(fileOrDirs, "Mix: " + fileOrDirs.get(0).getName() + ", " + fileOrDirs.get(1).getName() + ", ...");
        } else {
            newFileOrDirectoryActionPerformed(fileOrDirs, defaultLabel);
        }
    }

    /**
     * Stores the parent folder of the first selected item so the next local browse starts there;
     * nothing is stored for a null list, an item without parent, or a parent that does not exist
     * locally.
     */
    private void saveLastOpenedPath(List<VirtualFile> selectedFiles) {
        if (selectedFiles==null) {
            return;
        }
        VirtualFile lastPathVirtualFile = selectedFiles.get(0).getParent();
        if (lastPathVirtualFile==null) {
            return;
        }
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("lastPathVirtualFile: " + lastPathVirtualFile);
        // Rebuilt as a java.io.File so the existence check runs against the local filesystem.
        File lastPathFile = new File(lastPathVirtualFile.getAbsolutePath());
        if (lastPathFile.exists()) {
            try {
                String lastPath = lastPathFile.getAbsolutePath();
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("setLastOpenedPath: '" + lastPath + "'");
                BrightSoundOptions.setLastOpenedPath(da, lastPath);
            } catch (Exception e) {
                BrightSoundUtil.handleError(activity, e, da, true);
            }
        }
    }

    /**
     * Looks up the start folder off the UI thread, then opens the multi-select browser on the UI
     * thread; a failed lookup is reported and yields null, which shows nothing.
     */
    private void newFileOrDirectoryActionPerformed(final NetworkConnection networkConnection, final ErrorHandler virtualFileErrorHandler) {
        new AsyncTask<Object, Object, VirtualFile>() {

            @Override
            protected VirtualFile doInBackground(Object... params) {
                try {
                    VirtualFile directoryVirtualFile = getVirtualFileWithInitialDirectory(networkConnection);
                    return directoryVirtualFile;
                } catch (Exception e) {
                    BrightSoundUtil.handleError(activity, e, da, true);
                    return null;
                }
            }

            protected void onPostExecute(VirtualFile directoryVirtualFile) {
                // Null means the background step failed and already reported it.
                if (directoryVirtualFile==null) {
                    return;
                }
                EasyAndroidGUIUtil.showMultiSelectVirtualFileOrDirDialog(activity, "Select Files / Directories", directoryVirtualFile, null, true, false, true, new MultiVirtualFileDialogListener() {
                    @Override
                    public void selectActionPerformed(List<VirtualFile> virtualFiles) {
                        // An empty or null selection ends the chain without a message.
                        if (virtualFiles==null || virtualFiles.isEmpty()) {
                            return;
                        }
                        newFileOrDirectoryActionPerformed(networkConnection, virtualFiles);
                    }
                }, virtualFileErrorHandler);
            
            };
        }.execute();
    }

    /**
     * Called only from doInBackground methods; with no connection it returns the local start
     * folder, otherwise a remote root built from the connection's server, port and credentials.
     */
    private VirtualFile getVirtualFileWithInitialDirectory(final NetworkConnection networkConnection) throws BrightSoundNetworkException, Exception {
        if (networkConnection==null) {
            
            // Debug-only logging; the external storage folder is only read here for the log.
            if (Environment.getExternalStorageDirectory()!=null) {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("Environment.getExternalStorageDirectory() = '" + Environment.getExternalStorageDirectory().getAbsolutePath() + "'");
            }
            String defaultPath = BrightSoundOptions.getLastOpenedPath(da);
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("defaultPath = '" + defaultPath + "'");
            File initialFile;
            // The stored last path is used only while it still exists; a missing or deleted folder
            // falls back to external storage.
            if (defaultPath==null) {
                initialFile = Environment.getExternalStorageDirectory();
            } else {
                initialFile = new File(defaultPath);
                if (!initialFile.exists()) {
                    initialFile = Environment.getExternalStorageDirectory();
                }
            }
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("initialFile = '" + initialFile + "'");
            LocalVirtualFile directoryVirtualFile = new LocalVirtualFile(initialFile);
            return directoryVirtualFile;
        } else if (networkConnection.getType()==NetworkConnectionType.SFTP) {
            return new SFTPVirtualFile(networkConnection.getServerName(), networkConnection.getPort(), networkConnection.getUsernameAndPassword());
        } else if (networkConnection.getType()==NetworkConnectionType.SMB) {
            return new SMBVirtualFile(networkConnection.getServerName(), networkConnection.getPort(), networkConnection.getUsernameAndPassword());
        } else {
            throw new Exception("Unknown network connection type: " + networkConnection.getType());
        }
    }

    /**
     * Lets the user pick a file filtered to the two playlist patterns; the choice of handler
     * depends only on the file ending.
     */
    private void newPlaylistFileActionPerformed() {
        EasyAndroidGUIUtil.showOpenFileDialog(activity, "Select Playlist", null, EasyUtil.createList(new String[]{"*.m3u", "*.xspf"}), new FileDialogListener() {
            @Override
            public void selectActionPerformed(File file) {
                if (file==null) {
                    return;
                }

                // A name ending in ".m3u" in any letter case goes through the name step with the
                // whole file name as default, e.g. "mix.m3u"; every other file is treated as XSPF.
                if (file.getName().toLowerCase().endsWith(".m3u")) {
                    newM3UPlaylistFileChooseLabelActionPerformed(file, file.getName(), true);
                } else {
                    try {
                        // XSPF files are imported by the helper and reported to the XSPF listener,
                        // so this path does not reach callListener.
                        BrightSoundUtil.handelImportXSPFAction(activity, da, file, importXSPFListener);
                    } catch (Exception e) {
                        BrightSoundUtil.handleError(activity, e, da, true);
                    }
                }

            }
        });
    }

    /**
     * Lists the subdirectories the media store knows below currentPath; at the root ("") the up
     * and choose entries are left out, and empty directory names are skipped.
     */
    private void newMediaStoreTypeRelativePathActionPerformed(String currentPath) {
        try {
            List<String> sortedItems = new ArrayList<String>();
            Bitmap dirImage = EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.dir);
            
            SortedSet<String> allDirs = MediaStoreDA.getRelativePathsDirs(activity, currentPath);
            if (currentPath.length() > 0) {
                sortedItems.add(LABEL_UP);
            }
            for (String dir : allDirs) {
                if (dir.length() > 0) {
                    sortedItems.add(dir);
                }
            }
            if (currentPath.length() > 0) {
                sortedItems.add(LABEL_CHOOSE);
            }
            
            List<String> items = new ArrayList<String>(sortedItems);
            // Each pick in this list calls back into this method with the picked string as the new
            // path.
            selectRelativePathActionPerformed(items, dirImage);
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Shows every path entry with the same folder icon; a null pick ends the chain.
     */
    private void selectRelativePathActionPerformed(List<String> itemList, Bitmap dirImage) {
        try {
            List<android.util.Pair<Bitmap, String>> items = new ArrayList<android.util.Pair<Bitmap, String>>();
            for (String item : itemList) {
                items.add(new android.util.Pair<Bitmap, String>(dirImage, item));
            }
            EasyAndroidGUIUtil.showSelectImageAndStringDialog(activity, "Select path", items, maxImageSizeInCM, maxImageSizeInCM, textSizeInDIP, SizeUnit.DIP,
                    new SelectStringDialogListener() {

                        @Override
                        public void okActionPerformed(String selected) {
                            if (selected==null) {
                                return;
                            }
                            newMediaStoreTypeRelativePathActionPerformed(selected);
                        }

                        @Override
                        public void cancelActionPerformed() {
                            //do nothing
                        }
                    });

        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Fills the label map for the chosen type and shows it as a multi-select list; an empty map
     * shows a short toast instead of an empty dialog.
     */
    private void newMediaStoreTypeAudioCollectionActionPerformed(ArtistAlbumTitle type) {
        try {
            // A fresh map per listing keeps labels of an earlier listing out of the new selection
            // lookup.
            labelToArtistAndItemNameMap = new TreeMap<String, Pair<String, String>>();
            this.artistAlbumTitleType = type;
            Bitmap image = null;
            if (type == ArtistAlbumTitle.ARTIST) {
                image = EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.artist);
                SortedSet<String> artists = MediaStoreDA.getArtistNames(activity);
                for (String artist : artists) {
                    // Empty artist names are skipped, so they never appear as a selectable label;
                    // each artist maps to (artist, null).
                    if (artist.length() > 0) {
                        labelToArtistAndItemNameMap.put(artist, new Pair<String, String>(artist, null));
                    }
                }
            } else if (type == ArtistAlbumTitle.ALBUM) {
                image = EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.album);
                SortedSet<Pair<String, String>> artistsAndAlbums = MediaStoreDA.getArtistAndAlbumNames(activity);
                for (Pair<String, String> artistAndAlbum : artistsAndAlbums) {
                    String artist = artistAndAlbum.getFirst();
                    String album = artistAndAlbum.getSecond();
                    // Label "artist - album"; two different pairs that print the same text share
                    // one key, and the later put wins.
                    labelToArtistAndItemNameMap.put(artist + " - " + album, artistAndAlbum);
                }
            } else if (type == ArtistAlbumTitle.ALBUM_WITH_AT_LEAST_X_TITLES) {
                image = EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.album);
                // Only albums reaching the minimum title count from the constant are listed.
                List<ArtistAlbumNamesWithNumberOfTitles> artistAlbumsWithNumberOfTitlesList = MediaStoreDA.getArtistAlbumNamesWithNumberOfTitles(activity, BrightSoundConstants.MINIMUM_NUMBER_OF_TITLES_IN_ALBUM);
                for (ArtistAlbumNamesWithNumberOfTitles artistAlbumsWithNumberOfTitles : artistAlbumsWithNumberOfTitlesList) {
                    // Example label: artist "Abba", album "Gold", 19 titles gives "Abba - Gold (19
                    // titles)", mapped back to the pair (Abba, Gold) without the count.
                    labelToArtistAndItemNameMap.put(artistAlbumsWithNumberOfTitles.getArtist() + " - " + artistAlbumsWithNumberOfTitles.getAlbum() + " ("
                            + artistAlbumsWithNumberOfTitles.getNumberOfTitles() + " titles)",
                            new Pair<String, String>(artistAlbumsWithNumberOfTitles.getArtist(), artistAlbumsWithNumberOfTitles.getAlbum()));
                }
            } else if (type == ArtistAlbumTitle.TITLE) {
                image = EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.title);
                SortedSet<Pair<String, String>> artistAndTitleNames = MediaStoreDA.getArtistAndTitleNames(activity);
                for (Pair<String, String> artistAndTitleName : artistAndTitleNames) {
                    String artist = artistAndTitleName.getFirst();
                    String title = artistAndTitleName.getSecond();
                    // Label "artist - title", mapped to the (artist, title) pair read by
                    // createMediaStoreAudioItems.
                    labelToArtistAndItemNameMap.put(artist + " - " + title, artistAndTitleName);
                }
            } else {
                // Only reachable with a type outside the four handled above; the error is reported
                // by the catch below.
                throw new Exception("Unknown type: " + type);
            }
            if (labelToArtistAndItemNameMap.isEmpty()) {
                EasyAndroidGUIUtil.toast(activity, "No items found", 2000);
            } else {
                selectArtistAlbumTitleActionPerformed(new ArrayList<String>(labelToArtistAndItemNameMap.keySet()), image);
            }
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Shows the sorted labels with one shared icon and turns the picked labels back into pairs
     * through the label map.
     */
    private void selectArtistAlbumTitleActionPerformed(List<String> strings, Bitmap dirImage) {
        try {
            List<android.util.Pair<Bitmap, String>> items = new ArrayList<android.util.Pair<Bitmap, String>>();
            for (String item : strings) {
                items.add(new android.util.Pair<Bitmap, String>(dirImage, item));
            }
            EasyAndroidGUIUtil.showMultiSelectImageAndStringDialog(activity, "Please select", items, null, maxImageSizeInCM, maxImageSizeInCM, textSizeInDIP, SizeUnit.DIP, true, false, true,
                    new MultiSelectStringDialogListener() {

                        @Override
                        public void okActionPerformed(List<String> selected) {
                            if (selected == null || selected.isEmpty()) {
                                return;
                            }

                            List<Pair<String, String>> artistAndItems = new ArrayList<Pair<String, String>>();
                            for (String label : selected) {
                                // Relies on the map still holding the listing this dialog came
                                // from; a new listing started meanwhile would replace it.
                                artistAndItems.add(labelToArtistAndItemNameMap.get(label));
                            }
                            // One pick keeps its label as name; more picks give "Mix: " plus the
                            // first label, e.g. "Mix: Abba - Gold, ...".
                            String defaultName = selected.size() == 1 ? selected.get(0) : "Mix: " + selected.get(0) + ", ...";
                            newMediaStoreTypeAudioCollectionActionPerformed(artistAlbumTitleType, artistAndItems, defaultName);
                        }

                        @Override
                        public void cancelActionPerformed() {
                            //do nothing
                        }
                    });

        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Checks the name against stored labels in both modes, re-prompting with a free suggestion on
     * a clash, then reads the playlist and builds the collection.
     */
    private void newM3UPlaylistFileActionPerformed(final File file, final String label, final boolean convertToInternalPlaylist) {
        try {
            if (da.getAudioCollectionLabelsOrderedByLastAccess().contains(label)) {
                EasyAndroidGUIUtil.toast(activity, "There already is an Audio Collection with name '" + label + "'. Please choose a different name", 2000);
                // getNextSuggestedLabel returns only a label that is not yet stored, so this loop
                // ends as soon as the user accepts the suggestion.
                newM3UPlaylistFileChooseLabelActionPerformed(file, getNextSuggestedLabel(label), true);
                return;
            }
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
            return;
        }

        try {
            AudioItems audioItems = new M3UPlaylistFileAudioCollection(file);
            // A playlist with no entries shows a message and stops before anything is created.
            if (audioItems.getSize() == 0) {
                EasyAndroidGUIUtil.showMessageDialog(activity, "Playlist empty", "The playlist contains no files");
                return;
            }
            audioItems = new M3UPlaylistFileAudioCollection(file);
            // The file's entries are copied into internal playlist items, which is the form both
            // the database write and the listener take.
            InternalPlaylistAudioItems audioItems2 = new InternalPlaylistAudioItems(audioItems.getInternalPlaylistAudioItems());
            AudioCollection audioCollection = audioItems2.createNewAudioCollection(label);
            // Only a new collection is written; in ADD mode the items go to the listener without
            // being stored.
            if (mode == Mode.NEW) {
                da.writeNewInternalAudioCollection(audioCollection, audioItems2);
            }
            callListener(label, audioCollection, audioItems2);

        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Turns the picked files and directories into one internal playlist: the tree walk runs in the
     * background, the filtering, writing and listener call run on the UI thread.
     */
    private void createNewFilesOrDirsAudioCollectionActionPerformed(final List<VirtualFile> files, final String label) {
        new AsyncTask<Object, Object, SortedSet<VirtualFile>>() {

            private Exception exception = null;

            @Override
            protected SortedSet<VirtualFile> doInBackground(Object... params) {
                try {
                    // A TreeSet sorts the files by their natural order and drops duplicates, so a
                    // file picked directly and also found in a picked directory appears once.
                    SortedSet<VirtualFile> result = new TreeSet<VirtualFile>();
                    for (VirtualFile fileOrDir : files) {
                        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("processing selected item: " + fileOrDir );
                        if (fileOrDir.isDirectory()) {
                            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("it is a directory");
                            // Directories are expanded through all their subentries, keeping only
                            // files; entries that are not files are logged and dropped.
                            for (VirtualFile subFileOrDir : (fileOrDir.getAllSubFilesAndDirs())) {
                                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("processing sub item of selected item: " + subFileOrDir );
                                if (subFileOrDir.isFile()) {
                                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("added.");
                                    result.add(subFileOrDir);
                                } else {
                                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("NOT added, because it is not a file");
                                }
                            }
                        } else {
                            result.add(fileOrDir);
                        }
                    }
                    return result;
                } catch (Exception e) {
                    // The exception is kept for onPostExecute, which handles it on the UI thread;
                    // the null result is not read in that case.
                    exception = e;
                }
                return null;
            }

            protected void onPostExecute(SortedSet<VirtualFile> result) {
                try {
                    if (exception!=null) {
                        // This exception gets a plain message; any other one is rethrown into the
                        // catch below and reported.
                        if (exception instanceof NoAudioItemsException) {
                            EasyAndroidGUIUtil.showMessageDialog(activity, "No audio items", "The selected location contains no audio items");
                        } else {
                            throw exception;
                        }
                        return;
                    }
                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("all files: " + EasyUtil.toString(result, "\n - ", "", ""));
                    List<InternalPlaylistAudioItem> internalItems = new ArrayList<InternalPlaylistAudioItem>();
                    int count=0;
                    // Only paths accepted by hasMusicFileEnding get an index, counted without gaps
                    // in sorted order: three files with the middle one rejected give indices 0 and
                    // 1.
                    for (VirtualFile file : result) {
                        InternalPlaylistAudioItem internalPlaylistAudioItem = new InternalPlaylistAudioItem();
                        String path = file.getUri().toString();
                        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("path = '" + path + "'");
                        if (BrightSoundUtil.hasMusicFileEnding(path)) {
                            internalPlaylistAudioItem.setIndex(count);
                            internalPlaylistAudioItem.setPath(path);
                            internalItems.add(internalPlaylistAudioItem);
                            count++;
                        }

                    }
                    // No matching files shows a message and creates nothing.
                    if (internalItems.isEmpty()) {
                        EasyAndroidGUIUtil.showMessageDialog(activity, "No audio items", "The selected location contains no audio items");
                        return;
                    }
                    InternalPlaylistAudioItems combinedAudioCollection = new InternalPlaylistAudioItems(internalItems);
                    
                    AudioCollection audioCollection = combinedAudioCollection.createNewAudioCollection(label);
                    if (mode == Mode.NEW) {
                        da.writeNewInternalAudioCollection(audioCollection, combinedAudioCollection);
                    }
                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("combinedAudioCollection: " + combinedAudioCollection);
                    //clean up the connections of the selected files
                    for (VirtualFile file : files) {
                        file.closeConnection();
                    }
                    callListener(label, audioCollection, combinedAudioCollection);

                } catch (Exception e) {
                    BrightSoundUtil.handleError(activity, e, da, true);
                }
            };
        }.execute();
    }

    /**
     * NEW mode passes only the label, as the caller has already stored the collection; ADD passes
     * the built objects; any other mode value is reported as an error.
     */
    private void callListener(final String label, AudioCollection audioCollection, InternalPlaylistAudioItems combinedAudioCollection) {
        if (mode == Mode.NEW) {
            startPlayerListener.startPlayer(label);
        } else if (mode == Mode.ADD) {
            startPlayerListener.addAudioCollection(audioCollection, combinedAudioCollection);
        } else {
            BrightSoundUtil.handleError(activity, new Exception("Unknown mode: " + mode), da, true);
        }
    }

    /**
     * In ADD mode the files are processed with the default label straight away; in NEW mode the
     * user names the collection first.
     */
    private void newFileOrDirectoryActionPerformed(final List<VirtualFile> files, String defaultLabel) {
        if (mode == Mode.ADD) {
            createNewFilesOrDirsAudioCollectionActionPerformed(files, defaultLabel);
        } else {
            EasyAndroidGUIUtil.showInputDialog(activity, "Audio Collection Name", "Name: ", defaultLabel, new InputDialogListener() {
                @Override
                public void okActionPerformed(String input) {
                    // The name is trimmed before the clash check, so " Rock " is checked and
                    // stored as "Rock".
                    String trimmedLabel = input.trim();
                    try {
                        if (da.getAudioCollectionLabelsOrderedByLastAccess().contains(trimmedLabel)) {
                            EasyAndroidGUIUtil.toast(activity, "There already is an Audio Collection with name '" + trimmedLabel
                                    + "'. Please choose a different name", 2000);
                            // A clash re-prompts with a suggestion from the trimmed name: "Rock"
                            // taken gives "Rock (2)", and if that is taken too, "Rock (3)".
                            newFileOrDirectoryActionPerformed(files, getNextSuggestedLabel(trimmedLabel));
                            return;
                        }
                        createNewFilesOrDirsAudioCollectionActionPerformed(files, trimmedLabel);
                    } catch (Exception e) {
                        BrightSoundUtil.handleError(activity, e, da, true);
                    }
                }

                @Override
                public void cancelActionPerformed() {
                    //do nothing
                }

            });
        }
    }

    /**
     * ADD mode skips the prompt; in NEW mode the typed name is trimmed and the clash check happens
     * in newM3UPlaylistFileActionPerformed.
     */
    private void newM3UPlaylistFileChooseLabelActionPerformed(final File file, String defaultLabel, final boolean convertToInternalPlaylist) {
        if (mode == Mode.ADD) {
            newM3UPlaylistFileActionPerformed(file, defaultLabel, convertToInternalPlaylist);
        } else {
            EasyAndroidGUIUtil.showInputDialog(activity, "Audio Collection Name", "Name: ", defaultLabel, new InputDialogListener() {

                @Override
                public void okActionPerformed(String input) {
                    newM3UPlaylistFileActionPerformed(file, input.trim(), convertToInternalPlaylist);

                }

                @Override
                public void cancelActionPerformed() {
                    //do nothing
                }
            });
        }
    }

    /**
     * Entry point for a playlist file handed in from outside; it always works in NEW mode, so a
     * name prompt follows for M3U files.
     */
    public void handleImportBPMPlaylistFileAction(final File playlistFile) {
        mode = Mode.NEW;
        try {
            // A missing file is logged as a warning and shown for five seconds, and nothing else
            // happens.
            if (!playlistFile.exists()) {
                String message = "File '" + playlistFile.getAbsolutePath() + "' does not exist.";
                BrightSoundUtil.logWarning(activity, new Exception(message));
                EasyAndroidGUIUtil.toast(activity, message, 5000);
                return;
            }
            if (playlistFile.getName().toLowerCase().endsWith(".m3u")) {
                // The default name is an unused label made from "BPM Playlist" by the helper.
                newM3UPlaylistFileChooseLabelActionPerformed(playlistFile, BrightSoundUtil.createUnusedLabel(da, "BPM Playlist"), true);
            } else {
                try {
                    BrightSoundUtil.handelImportXSPFAction(activity, da, playlistFile, importXSPFListener);
                } catch (Exception e) {
                    BrightSoundUtil.handleError(activity, e, da, true);
                }
            }

        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }

    }

    /**
     * Entry point for opening a file or directory; it reuses a stored collection for that content
     * if one exists, otherwise starts the name step for a new one.
     */
    public void handleOpenFileAction(File virtualFile) {
        mode = Mode.NEW;
        try {
            if (!virtualFile.exists()) {
                String message = "File '" + virtualFile.getAbsolutePath() + "' does not exist.";
                BrightSoundUtil.logWarning(activity, new Exception(message));
                EasyAndroidGUIUtil.toast(activity, message, 5000);
                return;
            }
            AudioCollection audioCollection;
            if (virtualFile.isFile()) {
                // Files and directories are looked up by separate queries; null means no stored
                // collection matches.
                audioCollection = da.getAudioCollectionWithFileContent(virtualFile);
            } else {//directory
                audioCollection = da.getAudioCollectionWithDirContent(virtualFile);
            }
            if (mode == Mode.NEW && audioCollection!=null) {
                if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(activity, "BrightSoundHomeActivity: got audio collection. Label = '" + audioCollection.getLabel() + "'");
                // The stored collection is converted and initialised before its items are read
                // into the internal form handed to the listener.
                audioCollection.convertToInternalPlaylist(da);
                audioCollection.init(activity, da);
                AudioItems audioItems = audioCollection.getItems();
                InternalPlaylistAudioItems audioItems2 = new InternalPlaylistAudioItems(audioItems.getInternalPlaylistAudioItems());
                callListener(audioCollection.getLabel(), audioCollection, audioItems2);
            } else {
                if (BuildConfig.DEBUG) BrightSoundUtil.logDebug(activity, "BrightSoundHomeActivity: no audio collection found. create new one");
                // A new collection gets an unused label built from the file name as default, and
                // the single item goes through the name prompt without touching the last opened
                // path.
                String label = BrightSoundUtil.createUnusedLabel(da, virtualFile.getName());
                newFileOrDirectoryActionPerformed(Collections.singletonList((VirtualFile)new LocalVirtualFile(virtualFile)), label);
            }
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Builds a free label by counting up a trailing "(n)": "Mix (3)" gives "Mix (4)", "Gold" gives
     * "Gold (2)", and each taken candidate moves one number up.
     */
    public static String getNextSuggestedLabel(BrightSoundDA da, String oldLabel) throws Exception {
        String newLabel;
        int startIndex = oldLabel.lastIndexOf("(");
        int endIndex = oldLabel.lastIndexOf(")");

        int number = 2;
        // a label that ends in a number gets the next one instead of a second number
        String baseLabel = oldLabel;
        // endsWith(")") puts endIndex on the last character, so a found "(" is always before it
        // and substring is safe.
        if (oldLabel.endsWith(")") && startIndex>=0 && endIndex>=0) {
            try {
                // Non-numeric brackets fail here and keep the whole label: "Live (Berlin)" becomes
                // "Live (Berlin) (2)"; "Gold(2)" is trimmed to base "Gold" and gives "Gold (3)";
                // "x (2147483647)" wraps to "x (-2147483648)".
                int lastReadNumber = Integer.parseInt(oldLabel.substring(startIndex + 1, endIndex));
                number = lastReadNumber + 1;
                baseLabel = oldLabel.substring(0, startIndex).trim();
            } catch (Exception e) {
                number = 2;
            }
        }

        newLabel = baseLabel + " (" + number + ")";
        // Each candidate re-reads all stored labels, so the result is free at the time of the
        // check.
        while (da.getAudioCollectionLabelsOrderedByLastAccess().contains(newLabel)) {
            number++;
            newLabel = baseLabel + " (" + number + ")";
        }

        return newLabel;
    }
    /**
     * Instance shortcut that uses this object's data-access object.
     */
    private String getNextSuggestedLabel(String oldLabel) throws Exception {
        return getNextSuggestedLabel(da, oldLabel);
    }

    /**
     * If artistAndItemList has more than one item, titles of all the items are collected and an new audio collection is added for the whole group.<br>
     * If artistAndItemList has only one item, the given label is used as name<br/>
     */
    private void createNewMediaStoreTypeAudioCollectionActionPerformed(final ArtistAlbumTitle type, final List<Pair<String, String>> artistAndItemList, String label) {
        // An empty selection returns without a message.
        if (artistAndItemList.isEmpty()) {
            return;
        }
        // One pair goes through the single-item overload, which also shows a message when that
        // item has no titles.
        if (artistAndItemList.size()==1) {
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("it's only one item...");
            createNewMediaStoreTypeAudioCollectionActionPerformed(type, artistAndItemList.get(0), label);
            return;
        }

        try {
            List<InternalPlaylistAudioItem> combinedInternalItems = new ArrayList<InternalPlaylistAudioItem>();
            // Items are concatenated in selection order; pairs that yield no titles are skipped
            // silently.
            for (Pair<String, String> artistAndItem : artistAndItemList) {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("creating audio collection for type '" + type + ", and artistAndItem = " + artistAndItem);
                MediaStoreAudioItems audioItems = createMediaStoreAudioItems(type, artistAndItem);
                if (audioItems!=null && !audioItems.getItems().isEmpty()) {
                    combinedInternalItems.addAll(audioItems.getInternalPlaylistAudioItems());
                    if (BuildConfig.DEBUG) EasyAndroidLogger.debug("added items. Size now: " + combinedInternalItems.size());
                }
            }

            // No empty check follows, so if every pair yielded nothing the collection is still
            // created with zero items.
            InternalPlaylistAudioItems combinedAudioItems = new InternalPlaylistAudioItems(combinedInternalItems);
            AudioCollection audioCollection = combinedAudioItems.createNewAudioCollection(label);
            if (mode == Mode.NEW) {
                da.writeNewInternalAudioCollection(audioCollection, combinedAudioItems);
            }
            callListener(label, audioCollection, combinedAudioItems);
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Builds one collection for a single artist, album or title; a null result ends silently, an
     * empty one shows a message.
     */
    private void createNewMediaStoreTypeAudioCollectionActionPerformed(final ArtistAlbumTitle type, Pair<String, String> artistAndItem, String label) {
        try {
            MediaStoreAudioItems audioItems = createMediaStoreAudioItems(type, artistAndItem);
            if (audioItems==null) {
                return;
            }
            if (audioItems.getItems().isEmpty()) {
                EasyAndroidGUIUtil.showMessageDialog(activity, "No items", "The selection contains no items");
                return;
            }
            InternalPlaylistAudioItems audioItems2 = new InternalPlaylistAudioItems(audioItems.getInternalPlaylistAudioItems());
            AudioCollection audioCollection = audioItems2.createNewAudioCollection(label);
            if (mode == Mode.NEW) {
                da.writeNewInternalAudioCollection(audioCollection, audioItems2);
            }
            callListener(label, audioCollection, audioItems2);

        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
    }

    /**
     * Maps a pair onto the three query fields: the first element is the artist, the second becomes
     * album for both album types, title for TITLE, and is ignored for ARTIST; e.g. TITLE with
     * (Abba, Waterloo) queries (Abba, null, Waterloo).
     */
    private MediaStoreAudioItems createMediaStoreAudioItems(final ArtistAlbumTitle type, Pair<String, String> artistAndItem) throws Exception {
        MediaStoreAudioItems audioItems;
        {
            String artist = artistAndItem.getFirst();
            String album = null;
            String title = null;
            if (type == ArtistAlbumTitle.ALBUM || type == ArtistAlbumTitle.ALBUM_WITH_AT_LEAST_X_TITLES) {
                album = artistAndItem.getSecond();
            } else if (type == ArtistAlbumTitle.TITLE) {
                title = artistAndItem.getSecond();
            }
            audioItems = new MediaStoreAudioItems(activity, artist, album, title);
        }
        return audioItems;
    }

    /**
     * Lists the stored connections after a "New..." entry; with none stored it goes straight to
     * the type choice without showing this list.
     */
    private void newNetwortAudioCollectionActionPerformed(final ErrorHandler virtualFileErrorHandler) {
        List<android.util.Pair<Bitmap, String>> items = new ArrayList<android.util.Pair<Bitmap, String>>();
        final Map<String, NetworkConnection> nameToNetworkConnectionMap = new TreeMap<String, NetworkConnection>();
        
        try {
            Bitmap imageNew = EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.empty);
            items.add(new android.util.Pair<Bitmap, String>(imageNew, NEW_NETWORK_LOCATION_LABEL));
            
            List<NetworkConnection> networkConnections = NetworkConnectionManager.getNetworkConnections(da);
            for (NetworkConnection networkConnection : networkConnections) {
                // The map from shown name to connection lets the click handlers find the picked
                // one; names are kept unique by the edit dialog's check.
                nameToNetworkConnectionMap.put(networkConnection.getName(), networkConnection);
                items.add(new android.util.Pair<Bitmap, String>(imageNew, networkConnection.getName()));
            }
            if (networkConnections.isEmpty()) {
                newNetworkAudioCollectionChooseTypeActionPerformed(virtualFileErrorHandler);
                return;
            }

        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
            return;
        }
        // Icon sizes of 0 are passed for this list; a short click opens the connection for
        // browsing, a long click opens it for editing.
        EasyAndroidGUIUtil.showSelectOrLongClickImageAndStringDialog(activity, "Network Location...", items, 0, 0, textSizeInDIP, SizeUnit.DIP, new SelectOrLongClickStringDialogListener() {
            
            @Override
            public void shortClickActionPerformed(String selected) {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("short click...");
                // On both click kinds, "New..." starts creating a connection rather than browsing
                // or editing one.
                if (selected.equals(NEW_NETWORK_LOCATION_LABEL)) {
                    newNetworkAudioCollectionChooseTypeActionPerformed(virtualFileErrorHandler);
                } else {
                    NetworkConnection networkConnection = nameToNetworkConnectionMap.get(selected);
                    newNetworkAudioCollectionActionPerformed(networkConnection, virtualFileErrorHandler);
                }
            }

            @Override
            public void longClickActionPerformed(String selected) {
                if (BuildConfig.DEBUG) EasyAndroidLogger.debug("long click...");
                if (selected.equals(NEW_NETWORK_LOCATION_LABEL)) {
                    newNetworkAudioCollectionChooseTypeActionPerformed(virtualFileErrorHandler);
                } else {
                    NetworkConnection networkConnection = nameToNetworkConnectionMap.get(selected);
                    // Editing keeps the stored type, so the dialog shows or hides the port field
                    // to match.
                    editNetworkAudioCollectionActionPerformed(networkConnection, networkConnection.getType(), virtualFileErrorHandler);
                }
            }
            
            @Override
            public void cancelActionPerformed() {
                //do nothing
            }
        });
    }

    /**
     * called when creating new "network" connection
     */
    private void newNetworkAudioCollectionChooseTypeActionPerformed(final ErrorHandler virtualFileErrorHandler) {
        // Offers the two supported connection types; the pick opens the edit dialog with no
        // existing connection.
        List<android.util.Pair<Bitmap, String>> items = new ArrayList<android.util.Pair<Bitmap, String>>();
        try {
            items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.remote_dir), "SFTP"));
            items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.remote_dir), "SMB (Microsoft Windows Server)"));

        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
            return;
        }
        EasyAndroidGUIUtil.showSelectImageAndStringDialog(activity, "Network Connection Type...", items, maxImageSizeInCM, maxImageSizeInCM, textSizeInDIP, SizeUnit.DIP, new SelectStringDialogListener() {

            @Override
            public void okActionPerformed(String selected) {
                if (selected==null) {
                    return;
                }
                // The two checks are independent ifs; each type label matches only its own branch.
                if (selected.equals("SFTP")) {
                    editNetworkAudioCollectionActionPerformed(null, NetworkConnectionType.SFTP, virtualFileErrorHandler);
                }
                if (selected.equals("SMB (Microsoft Windows Server)")) {
                    editNetworkAudioCollectionActionPerformed(null, NetworkConnectionType.SMB, virtualFileErrorHandler);
                }
            }

            @Override
            public void cancelActionPerformed() {
                //do nothing
            }
        });
        
    }

    /**
     * Opens the connection's root in the background, then lets the user pick files; unlike the
     * local variant, errors are kept and reported on the UI thread.
     */
    private void newNetworkAudioCollectionActionPerformed(final NetworkConnection networkConnection, final ErrorHandler virtualFileErrorHandler) {
        new AsyncTask<Object, Object, VirtualFile>() {

            private Exception exception = null;
            
            @Override
            protected VirtualFile doInBackground(Object... params) {
                try {
                    VirtualFile directoryVirtualFile = getVirtualFileWithInitialDirectory(networkConnection);
                    return directoryVirtualFile;
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
            }

            protected void onPostExecute(VirtualFile directoryVirtualFile) {
                if (exception!=null) {
                    BrightSoundUtil.handleError(activity, exception, da, true);
                    return;
                }
                if (directoryVirtualFile==null) {
                    return;
                }
                EasyAndroidGUIUtil.showMultiSelectVirtualFileOrDirDialog(activity, "Select Files / Directories", directoryVirtualFile, null, new MultiVirtualFileDialogListener() {
                    @Override
                    public void selectActionPerformed(List<VirtualFile> virtualFiles) {
                        if (virtualFiles==null || virtualFiles.isEmpty()) {
                            return;
                        }
                        // The connection is passed on, which skips storing a last opened path for
                        // remote picks.
                        newFileOrDirectoryActionPerformed(networkConnection, virtualFiles);
                    }
                }, virtualFileErrorHandler);
            };
        }.execute();

    }

    /**
     * With a null connection the dialog creates one with default values; with a given one it
     * prefills and edits it and offers deleting it.
     */
    private void editNetworkAudioCollectionActionPerformed(final NetworkConnection networkConnection, final NetworkConnectionType type, final ErrorHandler virtualFileErrorHandler) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(inflater.inflate(R.layout.edit_network_connection_dialog, null));
        // Shown before the views are looked up, so later setText calls fill a dialog that is
        // already visible.
        dialog.show();
        
        final EditText connectionNameTextField = (EditText) dialog.findViewById(R.id.network_connection_dialog_connection_name_edit_text);
        final EditText serverTextField = (EditText) dialog.findViewById(R.id.network_connection_dialog_server_edit_text);
        final TextView portLabelTextField = (TextView) dialog.findViewById(R.id.network_connection_dialog_port_label);
        final EditText portTextField = (EditText) dialog.findViewById(R.id.network_connection_dialog_port_edit_text);
        final EditText usernameTextField = (EditText) dialog.findViewById(R.id.network_connection_dialog_user_edit_text);
        final EditText passwordTextField = (EditText) dialog.findViewById(R.id.network_connection_dialog_password_edit_text);
        Button testConnectionButton = (Button) dialog.findViewById(R.id.network_connection_dialog_test_connection_button);
        Button okConnectionButton = (Button) dialog.findViewById(R.id.network_connection_dialog_ok_connection_button);
        Button deleteConnectionButton = (Button) dialog.findViewById(R.id.network_connection_dialog_delete_connection_button);
        Button browseAvailableServersButton = (Button) dialog.findViewById(R.id.browse_available_servers_button);
        
        // SMB hides the port views; the field still holds a value, which parseNetworkConnection
        // reads.
        if (type == NetworkConnectionType.SMB) {
            portLabelTextField.setVisibility(View.GONE);
            portTextField.setVisibility(View.GONE);
        } else if (type == NetworkConnectionType.SFTP) {
            //nothing to do
        }
        testConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Testing uses the current field values without storing anything; unreadable
                // fields end it after a toast.
                NetworkConnection networkConnection = parseNetworkConnection(type, connectionNameTextField, serverTextField, portTextField, usernameTextField, passwordTextField);
                if (networkConnection==null) {
                    return;
                }
                testNetworkConnection(networkConnection, virtualFileErrorHandler);
            }
        });
        if (networkConnection!=null) {
            // The delete button is only made visible when an existing connection is being edited.
            deleteConnectionButton.setVisibility(View.VISIBLE);
        }
        deleteConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyAndroidGUIUtil.showConfirmDialog(activity, "Delete Network connection", "Do you really want to delete this networt connection?", new ConfirmDialogListener() {
                    @Override
                    public void okActionPerformed() {
                        try {
                            // After deleting, the location list is rebuilt from the database
                            // before this dialog closes.
                            da.deleteNetworkConnection(networkConnection.getId());
                            newNetwortAudioCollectionActionPerformed(virtualFileErrorHandler);
                            dialog.dismiss();
                        } catch (Exception e) {
                            BrightSoundUtil.handleError(activity, e, da, true);
                        }
                    }
                    
                    @Override
                    public void cancelActionPerformed() {
                        //do nothing
                    }
                });
            }
        });
        browseAvailableServersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Server discovery takes the trimmed username and password from the fields and
                // writes the picked server back into the server field.
                browseServersActionPerformed(type, serverTextField, usernameTextField.getText().toString().trim(), passwordTextField.getText().toString().trim());
            }
        });
        okConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkConnection connection = parseNetworkConnection(type, connectionNameTextField, serverTextField, portTextField, usernameTextField, passwordTextField);
                if (connection==null) {
                    return;
                }
                try {
                    // The name is checked only for a new connection or a rename, so saving an
                    // unchanged name does not clash with the connection itself.
                    if (networkConnection==null || !connection.getName().equals(networkConnection.getName())) {
                        if (da.doesNetworkConnectionNameExist(connection.getName())) {
                            EasyAndroidGUIUtil.toast(activity, "There already is a network connection with name '" + connection.getName() + "'", 2000);
                            return;
                        }
                    }
                    if (networkConnection==null) {
                        da.addNetworkConnection(connection);
                    } else {
                        // The parsed copy takes over the stored id so the update replaces the same
                        // record.
                        connection.setId(networkConnection.getId());
                        da.updateNetworkConnection(networkConnection.getId(), connection);
                    }
                    // After saving, the parsed connection is opened for browsing and the edit
                    // dialog closes.
                    newNetworkAudioCollectionActionPerformed(connection, virtualFileErrorHandler);
                    dialog.dismiss();
                } catch (Exception e) {
                    BrightSoundUtil.handleError(activity, e, da, true);
                }
            }
        });
        
        if (networkConnection!=null) {
            connectionNameTextField.setText(networkConnection.getName());
            serverTextField.setText(networkConnection.getServerName());
            portTextField.setText("" + networkConnection.getPort());
            usernameTextField.setText(networkConnection.getUsername());
            passwordTextField.setText(networkConnection.getPassword());
        } else {
            // Defaults for a new connection; username and password start empty.
            connectionNameTextField.setText("connection 1");
            serverTextField.setText("192.168.178.1");
            portTextField.setText("" + SFTP_DEFAULT_PORT);
        }
    }

    /**
     * Reads all fields trimmed into a new connection; the port must parse as an integer or a toast
     * is shown and null returned, which makes every caller stop.
     */
    private NetworkConnection parseNetworkConnection(NetworkConnectionType type, EditText connectionNameTextField, EditText serverTextField, EditText portTextField, EditText usernameTextField,
            EditText passwordTextField) {
        NetworkConnection networkConnection = new NetworkConnection();
        networkConnection.setType(type);
        networkConnection.setName(connectionNameTextField.getText().toString().trim());
        networkConnection.setServerName(serverTextField.getText().toString().trim());
        String portStr = portTextField.getText().toString().trim();
        try {
            // Any integer text is accepted with no range check, e.g. "22" gives 22 and "70000"
            // gives 70000; empty text fails.
            networkConnection.setPort(Integer.parseInt(portStr));
        } catch (Exception e) {
            EasyAndroidGUIUtil.toast(activity, "Cannot read port number from text '" + portStr + "'", 2000);
            return null;
        }
        networkConnection.setUsername(usernameTextField.getText().toString().trim());
        networkConnection.setPassword(passwordTextField.getText().toString().trim());
        
        return networkConnection;
    }

    /**
     * Searches the network for servers in the background; only SMB is supported, any other type
     * ends in an error reported on the UI thread.
     */
    private void browseServersActionPerformed(final NetworkConnectionType type, final EditText serverTextField, final String username, final String password) {
        new AsyncTask<Object, Object, List<String>>() {

            private Exception exception = null;

            @Override
            protected List<String> doInBackground(Object... params) {
                try {
                    if (type==NetworkConnectionType.SMB) {
                        List<String> result = SMBVirtualFile.getAvailableServers(username, password);
                        return result;
                    } else {
                        throw new Exception("Unexpected type: " + type);
                    }
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
            }

            protected void onPostExecute(List<String> result) {
                if (exception!=null) {
                    // Network errors show their own message in a dialog; every other exception
                    // goes to the general error handler.
                    if (exception instanceof BrightSoundNetworkException) {
                        EasyAndroidGUIUtil.showMessageDialog(activity, "Could not connect", exception.getMessage());
                    } else {
                        BrightSoundUtil.handleError(activity, exception, da, true);
                    }
                } else if (result.isEmpty()) {
                    EasyAndroidGUIUtil.showMessageDialog(activity, "No servers", "No servers found in current network");
                    
                } else {
                    EasyAndroidGUIUtil.showSelectStringDialog(activity, "Servers", result, new SelectStringDialogListener() {
                        @Override
                        public void okActionPerformed(String selected) {
                            if (selected == null) {
                                return;
                            }
                            // Picking a server only fills the server field; nothing is saved until
                            // OK is pressed.
                            serverTextField.setText(selected);
                        }
                        
                        @Override
                        public void cancelActionPerformed() {
                            //do nothing
                        }
                    });
                }
            };
        }.execute();

    }

    /**
     * A connection counts as working when its root virtual file can be built in the background;
     * nothing is stored or browsed.
     */
    private void testNetworkConnection(final NetworkConnection networkConnection, final ErrorHandler virtualFileErrorHandler) {
        new AsyncTask<Object, Object, VirtualFile>() {

            private Exception exception = null;
            
            @Override
            protected VirtualFile doInBackground(Object... params) {
                try {
                    VirtualFile directoryVirtualFile = getVirtualFileWithInitialDirectory(networkConnection);
                    return directoryVirtualFile;
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
            }

            protected void onPostExecute(VirtualFile directoryVirtualFile) {
                // A failure is reported here; the null result then stops before the success
                // message.
                if (exception != null) {
                    if (exception instanceof BrightSoundNetworkException) {
                        EasyAndroidGUIUtil.showMessageDialog(activity, "Could not connect", exception.getMessage());
                    } else {
                        BrightSoundUtil.handleError(activity, exception, da, true);
                    }
                }

                if (directoryVirtualFile==null) {
                    return;
                }
                EasyAndroidGUIUtil.showMessageDialog(activity, "Connection ok", "The connection is working");
            
            };
        }.execute();

    }

    /**
     * Lists the labels of all stored collections for a pick in ADD mode; a failure while reading
     * them or loading an icon shows no list.
     */
    private void addNewOtherAudioCollectionActionPerformed() {
        try {
            List<AudioCollection> allAudioCollections = da.getAllAudioCollections();

            List<android.util.Pair<Bitmap, String>> items = new ArrayList<android.util.Pair<Bitmap, String>>();
            for (AudioCollection audioCollection : allAudioCollections) {
                items.add(new android.util.Pair<Bitmap, String>(EasyAndroidGUIUtil.loadImage(activity.getResources(), R.drawable.playlist_import), audioCollection.getLabel()));
            }
            EasyAndroidGUIUtil.showSelectImageAndStringDialog(activity, "Select Audio Collection...", items, maxImageSizeInCM, maxImageSizeInCM, textSizeInDIP, SizeUnit.DIP, new SelectStringDialogListener() {
                @Override
                public void cancelActionPerformed() {
                    //do nothing
                }

                @Override
                public void okActionPerformed(String selected) {
                    // A null or empty pick ends the chain without a message.
                    if (selected == null || selected.length()==0) {
                        return;
                    }
                    addNewOtherAudioCollectionActionPerformed(selected);
                }
            });
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }
        
    }

    /**
     * Resolves the picked label to an id and then to the stored collection; a missing id or
     * collection is raised as an error and reported.
     */
    private void addNewOtherAudioCollectionActionPerformed(String selectedLabel) {
        try {
            Long idOfAudioCollectionLabel = da.getIDOfAudioCollectionLabel(selectedLabel);
            if (idOfAudioCollectionLabel==null) {
                throw new Exception("Unknown label: '" + selectedLabel + "'");
            }
            AudioCollection audioCollection = da.getAudioCollection(idOfAudioCollectionLabel);
            if (audioCollection==null) {
                throw new Exception("Could not get audio collection with label: '" + selectedLabel + "' and id " + idOfAudioCollectionLabel);
            }
            // The collection is initialised and converted before its items are copied into the
            // internal form handed to callListener.
            audioCollection.init(activity, da);
            audioCollection.convertToInternalPlaylist(da);
            AudioItems audioItems2 = audioCollection.getItems();
            callListener(selectedLabel, audioCollection, new InternalPlaylistAudioItems(audioItems2.getInternalPlaylistAudioItems()));
        } catch (Exception e) {
            BrightSoundUtil.handleError(activity, e, da, true);
        }        
        
    }
    
    /**
     * Checked for in the directory-scan result handler, where it leads to a "No audio items"
     * message instead of the general error handler.
     */
    private class NoAudioItemsException extends Exception {
        private static final long serialVersionUID = -323165430539116996L;
    }


}
