/*
 * Persists the player's state in the SQLite file main.db through an EasyAndroidDB wrapper. The
 * stored state covers audio collections with their playback position, internal playlists kept as
 * XML text, equalizer presets and their bands, network connections, name/value settings and a log
 * of caught exceptions. Single-statement work goes through the wrapper's query and update helpers.
 * Multi-column reads and writes open their own SQLiteDatabase handle, run a raw query or compiled
 * statement, and close cursor, statement and handle in a finally block. Enum and boolean fields
 * are stored as small integers and mapped back by private helper pairs that must stay in step.
 * Each public method other than the constructor first writes its own name into the static
 * codePosition field of BrightSoundTopExceptionHandler, so nested calls leave the innermost name
 * there.
 */
package de.renlezo.brightsound.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.bl.AudioCollection;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundTopExceptionHandler;
import de.renlezo.brightsound.bl.EqualizerPreset;
import de.renlezo.brightsound.bl.EqualizerPresetItem;
import de.renlezo.brightsound.bl.ExceptionItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItem;
import de.renlezo.brightsound.bl.InternalPlaylistAudioItems;
import de.renlezo.brightsound.bl.NetworkConnection;
import de.renlezo.brightsound.model.AudioCollectionCollection;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.bl.EasyAndroidUtil;
import de.renlezo.generalclasses.android.bl.EasyTimeItem;
import de.renlezo.generalclasses.android.db.EasyAndroidDB;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class BrightSoundDA {
    /**
     * Schema version handed to BrightSoundSQLOpenHelper together with the file name below; both
     * identify the on-device database and its schema level.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "main.db";
    /**
     * Wrapper over the open helper. Methods that open their own handle declare a local
     * SQLiteDatabase also named db, so inside them this.db is the wrapper and plain db is the raw
     * handle.
     */
    private EasyAndroidDB db;

    /**
     * Creates the open helper with the file name and schema version above and wraps it in
     * EasyAndroidDB; debug builds log each step.
     */
    public BrightSoundDA(Context context) throws Exception {
        if (BuildConfig.DEBUG) {
            EasyAndroidLogger.debug("init");
        }
        BrightSoundSQLOpenHelper sqlOpenHelper = new BrightSoundSQLOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        if (BuildConfig.DEBUG) {
            EasyAndroidLogger.debug("sqlOpenHelper ok?" + (sqlOpenHelper != null));
        }
        this.db = new EasyAndroidDB(sqlOpenHelper);
        if (BuildConfig.DEBUG) {
            EasyAndroidLogger.debug("db ok?" + (db != null));
        }
    }

    /**
     * Reuses the list reader with an id filter and returns the first row of that result, or null
     * when no row has the id.
     */
    public synchronized AudioCollection getAudioCollection(long id) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAudioCollection";
        List<AudioCollection> list = getAudioCollections(id);
        if (!list.isEmpty()) return list.get(0);
        return null;
    }

    /**
     * Unlike doesAudioCollectionLabelExist, which upper-cases both sides, this relies on plain SQL
     * equality on AUC_LABEL.
     */
    public synchronized Long getIDOfAudioCollectionLabel(String label) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getIDOfAudioCollectionLabel";
        Long result = db.getSingleLongQueryValue("select AUC_ID from AUDIO_COLLECTION_TBL where AUC_LABEL = ?", label);
        return result;
    }

    public synchronized List<AudioCollection> getAllAudioCollections() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAllAudioCollections";
        return getAudioCollections(null);
    }

    /**
     * Labels come out in the order of getAudioCollections, newest LAST_ACCESS_TIME first;
     * doesAudioCollectionLabelExist builds its check on this list.
     */
    public synchronized List<String> getAudioCollectionLabelsOrderedByLastAccess() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAudioCollectionLabelsOrderedByLastAccess";
        List<AudioCollection> list = getAudioCollections(null);
        List<String> result = new ArrayList<String>();
        for (AudioCollection audioCollection : list){
            result.add(audioCollection.getLabel());
        }
        return result;
    }

    /**
     * Finds a collection made for a single audio file by matching type code 1 (AUDIO_FILE) and the
     * file's absolute path. Ordering by LAST_ACCESS_TIME descending puts the most recently used
     * match first when several rows share the path. A null file or no match yields null; a match
     * is re-read in full through getAudioCollection.
     */
    public synchronized AudioCollection getAudioCollectionWithFileContent(File file) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAudioCollectionWithFileContent";
        if (file == null) return null;
        Long id = db.getSingleLongQueryValue("select AUC_ID from AUDIO_COLLECTION_TBL where AUC_TYPE = ? and PATH = ? order by LAST_ACCESS_TIME desc",
                toInt(AudioCollection.Type.AUDIO_FILE),
                file.getAbsolutePath());
        if (id == null) return null;
        return getAudioCollection(id);
    }

    /**
     * Same lookup as the file variant, but for directory collections, type code 2 (DIR).
     */
    public synchronized AudioCollection getAudioCollectionWithDirContent(File file) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAudioCollectionWithDirContent";
        if (file == null) return null;
        Long id = db.getSingleLongQueryValue("select AUC_ID from AUDIO_COLLECTION_TBL where AUC_TYPE = ? and PATH = ? order by LAST_ACCESS_TIME desc",
                toInt(AudioCollection.Type.DIR),
                file.getAbsolutePath());
        if (id == null) return null;
        return getAudioCollection(id);
    }

    /**
     * Shared reader behind the AudioCollection getters. A null filter reads every row; a non-null
     * one appends "where AUC_ID = n" to the SQL. Either way rows come newest LAST_ACCESS_TIME
     * first. Columns are read by name through the wrapper, so the column order of select * does
     * not matter. Any failure is rethrown with the SQL text attached, and the cursor and handle
     * are closed on every path, early returns included.
     */
    private synchronized List<AudioCollection> getAudioCollections(Long filterByID) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAudioCollections";
        List<AudioCollection> result = new ArrayList<AudioCollection>();
        String sql = "select * from AUDIO_COLLECTION_TBL " + (filterByID != null ? "where AUC_ID = " + filterByID : "")
                + " order by LAST_ACCESS_TIME desc";
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            try {
                db = this.db.getReadableDatabase();
                cursor = db.rawQuery(sql, new String[]{});
                if (cursor.moveToFirst()) {
                    // If the first column of the first row is null, the method returns the empty
                    // list without reading any row.
                    if (cursor.isNull(0)) return result;
                    while (!cursor.isAfterLast()) {
                        AudioCollection audioCollection = new AudioCollection();
                        audioCollection.setId(this.db.getLong(cursor, "AUC_ID"));
                        audioCollection.setLabel(this.db.getString(cursor, "AUC_LABEL"));
                        // Type and deletion flag are stored as integers; parseType and
                        // parseBoolean throw on codes they do not know, which aborts the whole
                        // read.
                        audioCollection.setType(parseType(this.db.getInt(cursor, "AUC_TYPE")));
                        audioCollection.setAutomaticDeletionAllowed(parseBoolean(this.db.getInt(cursor, "AUTOMATIC_DELETION_ALLOWED")));
                        audioCollection.setLastAccessTime(this.db.getLong(cursor, "LAST_ACCESS_TIME"));
                        audioCollection.setPath(this.db.getString(cursor, "PATH"));
                        audioCollection.setArtistName(this.db.getString(cursor, "ARTIST_NAME"));
                        audioCollection.setAlbumName(this.db.getString(cursor, "ALBUM_NAME"));
                        audioCollection.setTitleName(this.db.getString(cursor, "TITLE_NAME"));
                        audioCollection.setPlaylistName(this.db.getString(cursor, "PLAYLIST_NAME"));
                        audioCollection.setCurrentPath(this.db.getString(cursor, "CURRENT_PATH"));
                        audioCollection.setCurrentArtistName(this.db.getString(cursor, "CURRENT_ARTIST_NAME"));
                        audioCollection.setCurrentAlbumName(this.db.getString(cursor, "CURRENT_ALBUM_NAME"));
                        audioCollection.setCurrentTitleName(this.db.getString(cursor, "CURRENT_TITLE_NAME"));
                        audioCollection.setCurrentIndex(this.db.getInt(cursor, "CURRENT_INDEX"));
                        audioCollection.setCurrentPosInMillis(this.db.getLong(cursor, "CURRENT_POS_IN_MILLIS"));
                        // A stored duration of zero or less becomes null, so callers see either a
                        // positive duration or none: 0 turns into null, 184000 stays 184000.
                        Long duration = this.db.getLong(cursor, "CURRENT_DURATION_IN_MILLIS");
                        if (duration != null){
                            if (duration <= 0){
                                duration = null;
                            }
                        }
                        audioCollection.setCurrentDurationInMillis(duration);

                        result.add(audioCollection);
                        cursor.moveToNext();
                    }
                } else {
                    return result;
                }
            } catch (Exception e) {
                // The wrapper exception keeps the original cause and adds the executed SQL,
                // including the id filter when one was given.
                throw new Exception("Could not execute query >>" + sql + "<<", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }


        return result;
    }

    /**
     * Lighter variant of getAudioCollections that reads only id and label. idList keeps recency
     * order, newest LAST_ACCESS_TIME first, while the TreeMap is keyed and sorted by id, so the
     * two give different orders over the same ids.
     */
    public synchronized AudioCollectionCollection readAudioCollectionCollection() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:readAudioCollectionCollection";

        AudioCollectionCollection result = new AudioCollectionCollection();
        result.setIdList(new ArrayList<Long>());
        result.setIdToLabel(new TreeMap<Long, String>());
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            try {
                db = this.db.getReadableDatabase();
                String sql = "select * from AUDIO_COLLECTION_TBL order by LAST_ACCESS_TIME desc";
                cursor = db.rawQuery(sql, new String[]{});
                if (cursor.moveToFirst()) {
                    // As in getAudioCollections, a null first column on the first row returns the
                    // still empty containers.
                    if (cursor.isNull(0)) return result;
                    while (!cursor.isAfterLast()) {
                        long id = this.db.getLong(cursor, "AUC_ID");
                        result.getIdList().add(id);
                        result.getIdToLabel().put(id, this.db.getString(cursor, "AUC_LABEL"));
                        cursor.moveToNext();
                    }
                }else{
                    return result;
                }
            } catch (Exception e) {
                throw new Exception("Could not execute query >>" + "select * from AUDIO_COLLECTION_TBL order by LAST_ACCESS_TIME desc" + "<<", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    /**
     * Reads the XML_DATA text stored for the collection and parses it back into items; it is the
     * inverse of updateInternalPlaylistAudioItems, which writes createXMLNode().toString(). A
     * missing row is an error here, not a null result, so this must only be asked for collections
     * that have a playlist row.
     */
    public synchronized InternalPlaylistAudioItems getInternalPlaylistAudioItems(long audioCollectionID) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getInternalPlaylistAudioItems";
        String xmlDataStr = db.getSingleStringQueryValue("select XML_DATA from INTERNAL_PLAYLIST_TBL where AUC_ID = ?", audioCollectionID);
        if (xmlDataStr == null){
            throw new Exception("There is no internal playlist for Audio Collection with id " + audioCollectionID);
        }
        EasyXMLNode xmlNode = EasyXMLNode.read(xmlDataStr);
        InternalPlaylistAudioItems result = InternalPlaylistAudioItems.readFromXMLNode(xmlNode, null);
        return result;
    }

    /**
     * Unwraps the items of getInternalPlaylistAudioItems and throws the same exception when no
     * playlist row exists.
     */
    public synchronized List<InternalPlaylistAudioItem> getInternalPlaylistAudioItemsList(long audioCollectionID) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getInternalPlaylistAudioItemsList";
        InternalPlaylistAudioItems internalPlaylistAudioItems = getInternalPlaylistAudioItems(audioCollectionID);
        return  internalPlaylistAudioItems.getItems();
    }

    /**
     * Overwrites every stored column of the row with the given id from the object; the id argument
     * is used, not any id set on the object. Placeholder positions 1 to 17 must match the column
     * order in the SQL text, so adding a column means renumbering every later bind. The label is
     * bound with bindString, which rejects null on Android, so such a failure is reported with the
     * full SQL. Nullable text and number fields go through the wrapper's OrNull helpers.
     */
    public synchronized void updateAudioCollection(long id, AudioCollection audioCollection) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:updateAudioCollection";
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("updating audio collection: " + audioCollection);
        SQLiteStatement statement = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            statement = db.compileStatement("update AUDIO_COLLECTION_TBL set AUC_LABEL = ?, AUC_TYPE = ?, LAST_ACCESS_TIME = ?, PATH = ?, ARTIST_NAME = ?, ALBUM_NAME = ?, TITLE_NAME = ?, PLAYLIST_NAME = ?, CURRENT_PATH = ?, CURRENT_ARTIST_NAME = ?, CURRENT_ALBUM_NAME = ?, CURRENT_TITLE_NAME = ?, CURRENT_INDEX = ?, CURRENT_POS_IN_MILLIS = ?, AUTOMATIC_DELETION_ALLOWED = ?, CURRENT_DURATION_IN_MILLIS = ? where AUC_ID = ?");
            statement.bindString(1, audioCollection.getLabel());
            statement.bindLong(2, toInt(audioCollection.getType()));
            statement.bindLong(3, audioCollection.getLastAccessTime());
            this.db.bindStringOrNull(statement, 4, audioCollection.getPath());
            this.db.bindStringOrNull(statement, 5, audioCollection.getArtistName());
            this.db.bindStringOrNull(statement, 6, audioCollection.getAlbumName());
            this.db.bindStringOrNull(statement, 7, audioCollection.getTitleName());
            this.db.bindStringOrNull(statement, 8, audioCollection.getPlaylistName());
            this.db.bindStringOrNull(statement, 9, audioCollection.getCurrentPath());
            this.db.bindStringOrNull(statement, 10, audioCollection.getCurrentArtistName());
            this.db.bindStringOrNull(statement, 11, audioCollection.getCurrentAlbumName());
            this.db.bindStringOrNull(statement, 12, audioCollection.getCurrentTitleName());
            this.db.bindLongOrNull(statement, 13, audioCollection.getCurrentIndex());
            statement.bindLong(14, audioCollection.getCurrentPosInMillis());
            // The boolean is stored as 1 or 0 through toInt(boolean); parseBoolean reads it back
            // and rejects any other value.
            statement.bindLong(15, toInt(audioCollection.getAutomaticDeletionAllowed()));
            this.db.bindLongOrNull(statement, 16, audioCollection.getCurrentDurationInMillis());
            statement.bindLong(17, id);
            statement.execute();
        } catch (Exception e) {
            throw new Exception("Could not update audio collection in database = >>update AUDIO_COLLECTION_TBL set AUC_LABEL = ?, AUC_TYPE = ?, LAST_ACCESS_TIME = ?, PATH = ?, ARTIST_NAME = ?, ALBUM_NAME = ?, TITLE_NAME = ?, PLAYLIST_NAME = ?, CURRENT_PATH = ?, CURRENT_ARTIST_NAME = ?, CURRENT_ALBUM_NAME = ?, CURRENT_TITLE_NAME = ?, CURRENT_INDEX = ?, CURRENT_POS_IN_MILLIS = ?, AUTOMATIC_DELETION_ALLOWED = ?, CURRENT_DURATION_IN_MILLIS = ? where AUC_ID = ?<<, error = " + EasyUtil.toString(e), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.close();
            }
        }


    }

    /**
     * Inserts with a freshly allocated id and no internal playlist row;
     * writeNewInternalAudioCollection writes that id into the passed object.
     */
    public synchronized void writeNewAudioCollection(AudioCollection audioCollection)throws Exception {
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:writeNewAudioCollection";
        writeNewInternalAudioCollection(audioCollection, null);

    }



    /**
     * Allocates the next id as one past the highest AUC_ID, or 1 for an empty table, where the
     * null max becomes 0. With ids 3, 7 and 12 stored, the new row gets 13. The id is set on the
     * object before the insert, so it stays set even if the insert then fails. The id is returned
     * so callers can link further data to it.
     */
    public synchronized long writeNewInternalAudioCollection(AudioCollection audioCollection, InternalPlaylistAudioItems internalPlaylistAudioItems)throws Exception {
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:writeNewInternalAudioCollection";
        Long currentMaxID = db.getSingleLongQueryValue("select max(AUC_ID) from AUDIO_COLLECTION_TBL");
        currentMaxID = EasyUtil.nullValue(currentMaxID, 0L);
        long nextID = currentMaxID + 1;
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("next id = " + nextID);
        audioCollection.setId(nextID);

        writeAudioCollection(audioCollection, internalPlaylistAudioItems);
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("written audio collection with id " + nextID + " and label '" + audioCollection.getLabel() + "'");
        return nextID;

    }

    /**
     * Inserts a row with the id already held by the object, so the caller chooses it;
     * writeNewInternalAudioCollection is the path that picks a fresh one. After the insert's
     * statement and handle are closed, a non-null playlist is stored through
     * updateInternalPlaylistAudioItems. If that second step fails, the collection row already
     * exists.
     */
    public synchronized void writeAudioCollection(AudioCollection audioCollection, InternalPlaylistAudioItems internalPlaylistAudioItems) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:writeAudioCollection";
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("writing audio collection: " + audioCollection);
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            db = this.db.getWritableDatabase();
            statement = db.compileStatement("insert into AUDIO_COLLECTION_TBL(AUC_ID, AUC_LABEL, AUC_TYPE, LAST_ACCESS_TIME, PATH, ARTIST_NAME, ALBUM_NAME, TITLE_NAME, PLAYLIST_NAME, CURRENT_PATH, CURRENT_ARTIST_NAME, CURRENT_ALBUM_NAME, CURRENT_TITLE_NAME, CURRENT_INDEX, CURRENT_POS_IN_MILLIS, AUTOMATIC_DELETION_ALLOWED, CURRENT_DURATION_IN_MILLIS) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statement.bindLong(1, audioCollection.getId());
            statement.bindString(2, audioCollection.getLabel());
            statement.bindLong(3, toInt(audioCollection.getType()));
            statement.bindLong(4, audioCollection.getLastAccessTime());
            this.db.bindStringOrNull(statement, 5, audioCollection.getPath());
            this.db.bindStringOrNull(statement, 6, audioCollection.getArtistName());
            this.db.bindStringOrNull(statement, 7, audioCollection.getAlbumName());
            this.db.bindStringOrNull(statement, 8, audioCollection.getTitleName());
            this.db.bindStringOrNull(statement, 9, audioCollection.getPlaylistName());
            this.db.bindStringOrNull(statement, 10, audioCollection.getCurrentPath());
            this.db.bindStringOrNull(statement, 11, audioCollection.getCurrentArtistName());
            this.db.bindStringOrNull(statement, 12, audioCollection.getCurrentAlbumName());
            this.db.bindStringOrNull(statement, 13, audioCollection.getCurrentTitleName());
            this.db.bindLongOrNull(statement, 14, audioCollection.getCurrentIndex());
            statement.bindLong(15, audioCollection.getCurrentPosInMillis());
            // The deletion flag goes through bindLongOrNull here, while updateAudioCollection
            // binds it with bindLong; both store 1 or 0.
            this.db.bindLongOrNull(statement, 16, toInt(audioCollection.getAutomaticDeletionAllowed()));
            this.db.bindLongOrNull(statement, 17, audioCollection.getCurrentDurationInMillis());
            statement.execute();
        } catch (Exception e) {
            throw new Exception("Could not write audio collection to database = >>insert into AUDIO_COLLECTION_TBL(AUC_ID, AUC_LABEL, AUC_TYPE, LAST_ACCESS_TIME, PATH, ARTIST_NAME, ALBUM_NAME, TITLE_NAME, PLAYLIST_NAME, CURRENT_PATH, CURRENT_ARTIST_NAME, CURRENT_ALBUM_NAME, CURRENT_TITLE_NAME, CURRENT_INDEX, CURRENT_POS_IN_MILLIS, AUTOMATIC_DELETION_ALLOWED, CURRENT_DURATION_IN_MILLIS) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)<<, error = " + EasyUtil.toString(e), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.close();
            }
        }

        if (internalPlaylistAudioItems != null) {
            updateInternalPlaylistAudioItems(audioCollection.getId(), internalPlaylistAudioItems);
        }

    }

    /**
     * Decodes AUC_TYPE and must stay the exact inverse of toInt(Type), because stored rows carry
     * these numbers: 0 internal playlist, 1 audio file, 2 directory, 3 playlist file, 4 artist, 5
     * album, 6 title. Any other number throws, which fails the whole read.
     */
    private AudioCollection.Type parseType(int value) throws Exception {
        if (value == 0) {
            return AudioCollection.Type.INTERNAL_PLAYLIST;
        } else if (value == 1) {
            return AudioCollection.Type.AUDIO_FILE;
        } else if (value == 2) {
            return AudioCollection.Type.DIR;
        } else if (value == 3) {
            return AudioCollection.Type.PLAYLIST_FILE;
        } else if (value == 4) {
            return AudioCollection.Type.ARTIST;
        } else if (value == 5) {
            return AudioCollection.Type.ALBUM;
        } else if (value == 6) {
            return AudioCollection.Type.TITLE;
        } else {
            throw new Exception("Unknown type value: " + value);
        }
    }

    /**
     * Encodes a type for AUC_TYPE with the same table as parseType. A null type or any constant
     * not listed falls through to the exception.
     */
    private int toInt(AudioCollection.Type type) throws Exception {
        if (type == AudioCollection.Type.INTERNAL_PLAYLIST) {
            return 0;
        } else if (type == AudioCollection.Type.AUDIO_FILE) {
            return 1;
        } else if (type == AudioCollection.Type.DIR) {
            return 2;
        } else if (type == AudioCollection.Type.PLAYLIST_FILE) {
            return 3;
        } else if (type == AudioCollection.Type.ARTIST) {
            return 4;
        } else if (type == AudioCollection.Type.ALBUM) {
            return 5;
        } else if (type == AudioCollection.Type.TITLE) {
            return 6;
        } else {
            throw new Exception("Unknown type: " + type);
        }
    }

    /**
     * Strict decoder for 0/1 flag columns: 1 is true, 0 is false, and anything else throws instead
     * of being coerced.
     */
    private boolean parseBoolean(int value) throws Exception{
        if (value == 1) return true;
        if (value == 0) return false;
        throw new Exception("Unknown int value: " + value);
    }

    /**
     * Stores a playback position and stamps LAST_ACCESS_TIME with the current wall-clock millis.
     * This moves the collection to the front of every recency-ordered query here, such as
     * getLastAccessedAudioCollectionID.
     */
    public synchronized void setPosInMillisAndUpdateLastAccess(long audioCollectionID, long posInMillis) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:setPosInMillisAndUpdateLastAccess";
        db.executeUpdate("update AUDIO_COLLECTION_TBL set CURRENT_POS_IN_MILLIS = ?, LAST_ACCESS_TIME = ? " +
                "where AUC_ID = ?", posInMillis,System.currentTimeMillis(),audioCollectionID);
    }

    /**
     * Bounds the error log by deleting rows whose id is below the highest id minus
     * MAX_NUMBER_OF_STORED_ERRORS. With a highest id of 120 and a limit of 50, the cutoff is 70,
     * so ids 70 to 120 remain. While the highest id is at most the limit, the cutoff is zero or
     * negative and no row matches. An empty table gives a highest id of 0 through nullValue.
     */
    public synchronized void cleanUpOldExceptions() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:cleanUpOldExceptions";
        long maxId = EasyUtil.nullValue(db.getSingleLongQueryValue("select max(id) from ERROR_LOG_TBL"), 0L);
        long maxIdToDelete = maxId - BrightSoundConstants.MAX_NUMBER_OF_STORED_ERRORS;
        db.executeUpdate("delete from ERROR_LOG_TBL where id < ?", maxIdToDelete);
    }

    /**
     * Appends one error row with an id one past the current highest (1 for an empty table). TIME
     * is EasyTimeItem's long form of now, which getLoggedExceptions reads back through
     * EasyTimeItem.parseLong, and MESSAGE is the throwable rendered as text. A failed insert is
     * rethrown with the logged throwable's text in the message and the insert error as cause.
     */
    public synchronized void logException(Throwable throwable) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:logException";
        Long currentMaxID = db.getSingleLongQueryValue("select max(id) from ERROR_LOG_TBL");
        currentMaxID = EasyUtil.nullValue(currentMaxID, 0L);
        long nextID = currentMaxID + 1;
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            db = this.db.getWritableDatabase();
            statement = db.compileStatement("insert into ERROR_LOG_TBL(ID, TIME, MESSAGE) VALUES(?, ?, ?)");
            statement.bindLong(1, nextID);
            statement.bindLong(2, EasyTimeItem.now().toLong());
            statement.bindString(3, EasyAndroidUtil.toStringAndroidBugfix(throwable));
            statement.execute();
        } catch (Exception e) {
            throw new Exception("Could not write exception to database = >>insert into ERROR_LOG_TBL(ID, TIME, MESSAGE) VALUES(?, ?, ?)<<, error = " + EasyUtil.toString(throwable), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.close();
            }
        }


    }


    /**
     * Lists logged errors with the newest id first. Columns are read by position, so 0, 1 and 2
     * must stay in the order ID, TIME, MESSAGE of the select.
     */
    public synchronized List<ExceptionItem> getLoggedExceptions() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getLoggedExceptions";
        String sql = "select ID, TIME, MESSAGE from ERROR_LOG_TBL order by id desc";
        List<ExceptionItem> result = new ArrayList<ExceptionItem>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            try {
                db = this.db.getWritableDatabase();
                cursor = db.rawQuery(sql, new String[]{});
                if (cursor.moveToFirst()) {
                    if (cursor.isNull(0)) return result;
                    while (!cursor.isAfterLast()) {
                        result.add(
                                new ExceptionItem(
                                        cursor.getLong(0),
                                        EasyTimeItem.parseLong(cursor.getLong(1)),
                                        cursor.getString(2)));
                        cursor.moveToNext();
                    }
                }else{
                    return result;
                }
            } catch (Exception e) {
                throw new Exception("Could not execute query >>" + sql + "<<", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }


        return result;
    }

    /**
     * Looks up one setting by exact name through the wrapper's single-value query.
     */
    public synchronized String getSettingValue(String name) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getSettingValue";
        String result = db.getSingleStringQueryValue("select SETTING_VALUE from SETTING_TBL where SETTING_NAME = ?", name);
        return result;
    }

    /**
     * Reads every setting as a name/value pair sorted by name, the same shape setAllSettingValues
     * accepts, so the two can carry the whole table out and back.
     */
    public synchronized List<Pair<String, String>> getAllSettingValues() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAllSettingValues";
        String sql = "select SETTING_NAME, SETTING_VALUE from SETTING_TBL order by SETTING_NAME";
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            try {
                db = this.db.getReadableDatabase();
                cursor = db.rawQuery(sql, new String[]{});
                if (cursor.moveToFirst()) {
                    if (cursor.isNull(0)) return result;
                    while (!cursor.isAfterLast()) {
                        Pair<String,String> entry = new Pair<String, String>(cursor.getString(0), cursor.getString(1));
                        result.add(entry);
                        cursor.moveToNext();
                    }
                }else{
                    return result;
                }
            } catch (Exception e) {
                throw new Exception("Could not execute query >>" + sql + "<<", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }


        return result;
    }

    /**
     * Replaces the whole settings table: all rows are deleted first, then each pair gets its own
     * insert. Pairs with a null name or null value are skipped, so they are dropped rather than
     * stored, and an empty list leaves the table empty. Each statement runs separately through the
     * wrapper.
     */
    public void setAllSettingValues(List<Pair<String, String>> settingAndValues) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:setAllSettingValues";
        db.executeUpdate("delete from SETTING_TBL");
        for (Pair<String, String> entry : settingAndValues){
            if (entry.first == null) continue;
            if (entry.second == null) continue;
            db.executeUpdate("insert into SETTING_TBL(SETTING_NAME, SETTING_VALUE) values(?, ?)",entry.first,entry.second);
            if(BuildConfig.DEBUG) EasyAndroidLogger.debug("set setting: '" + entry.first +"': '" + entry.second + "'");
        }

    }

    /**
     * Works as an upsert: deleting any row with this name before the insert leaves a single row
     * for it.
     */
    public synchronized void setSettingValue(String name, String value) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:setSettingValue";
        db.executeUpdate("delete from SETTING_TBL where SETTING_NAME = ?",name);
        db.executeUpdate("insert into SETTING_TBL(SETTING_NAME, SETTING_VALUE) values(?, ?)",name,value);
    }


    public synchronized void deleteLoggedExceptions() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:deleteLoggedExceptions";
        db.executeUpdate("delete from ERROR_LOG_TBL");
    }

    /**
     * The query sorts newest LAST_ACCESS_TIME first. A null from the wrapper becomes -1, so
     * callers test for -1 rather than null.
     */
    public synchronized long getLastAccessedAudioCollectionID() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getLastAccessedAudioCollectionID";
        Long result = db.getSingleLongQueryValue("select AUC_ID from AUDIO_COLLECTION_TBL order by LAST_ACCESS_TIME desc");
        if (result == null) {
            return -1;
        }
        return result;
    }

    /**
     * Sets the access time to the given value, which reorders the collection in every
     * LAST_ACCESS_TIME-ordered read.
     */
    public synchronized void setAudioCollectionLastAccess(long audioCollectionId, long lastAccess) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:setAudioCollectionLastAccess";
        db.executeUpdate("update AUDIO_COLLECTION_TBL set LAST_ACCESS_TIME = ? where AUC_ID = ?", lastAccess, audioCollectionId);
    }

    /**
     * Removes the collection row and then its internal playlist row; for collections without a
     * playlist the second delete matches nothing.
     */
    public synchronized void deleteAudioCollection(long audioCollectionId) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:deleteAudioCollection";
        db.executeUpdate("delete from AUDIO_COLLECTION_TBL where AUC_ID = ?", audioCollectionId);
        deleteInternalPlaylistAudioItems(audioCollectionId);
    }

    /**
     * Deletes only the connection row; no other statement in this class refers to
     * NETWORK_CONNECTION_ID.
     */
    public void deleteNetworkConnection(long connectionId) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:deleteNetworkConnection";
        db.executeUpdate("delete from NETWORK_CONNECTION_TBL where NETWORK_CONNECTION_ID = ?", connectionId);
    }

    public void deleteAllNetworkConnections() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:deleteAllNetworkConnections";
        db.executeUpdate("delete from NETWORK_CONNECTION_TBL");
    }

    /**
     * Keeps one XML text row per collection: the old row is deleted first, then the serialized
     * items are inserted, which getInternalPlaylistAudioItems parses back. Serialization runs
     * after the delete, so if createXMLNode throws, the collection is left with no playlist row.
     */
    public synchronized void updateInternalPlaylistAudioItems(long audioCollectionid, InternalPlaylistAudioItems values) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:updateInternalPlaylistAudioItems";
        deleteInternalPlaylistAudioItems(audioCollectionid);
        String textToWrite = values.createXMLNode().toString();

        db.executeUpdate("insert into INTERNAL_PLAYLIST_TBL(AUC_ID, XML_DATA) values(?, ?)", audioCollectionid, textToWrite);
    }

    private synchronized void deleteInternalPlaylistAudioItems(long audioCollectionid) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:deleteInternalPlaylistAudioItems";
        db.executeUpdate("delete from INTERNAL_PLAYLIST_TBL where AUC_ID = ?", audioCollectionid);
    }

    /**
     * Distinct ids of collections that currently have a playlist row, in whatever order SQLite
     * returns them, since no order by is given.
     */
    public synchronized List<Long> getInternalPlaylistIDs() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getInternalPlaylistIDs";
        return db.getLongListQueryValue("select distinct AUC_ID from INTERNAL_PLAYLIST_TBL");
    }

    /**
     * Case-insensitive existence check: every stored label and the candidate are upper-cased and
     * compared through a sorted set, so "Rock" matches a stored "ROCK". Each call reads the full
     * collection rows through getAudioCollectionLabelsOrderedByLastAccess.
     */
    public synchronized boolean doesAudioCollectionLabelExist(String label) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:doesAudioCollectionLabelExist";
        SortedSet<String> allExistingLabelsUppercase = new TreeSet<String>();
        for (String existingLabel : getAudioCollectionLabelsOrderedByLastAccess()){
            allExistingLabelsUppercase.add(existingLabel.toUpperCase());
        }

        return allExistingLabelsUppercase.contains(label.toUpperCase());

    }

    /**
     * Case-sensitive check by exact equals on names, unlike the label check for collections; each
     * call reads every connection row.
     */
    public boolean doesNetworkConnectionNameExist(String name) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:doesNetworkConnectionNameExist";
        List<NetworkConnection> allNetworkConnections = getAllNetworkConnections(null);
        for (NetworkConnection networkConnection : allNetworkConnections){
            if (networkConnection.getName().equals(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Renames in place. No uniqueness check is done here; doesAudioCollectionLabelExist is the
     * check this class offers.
     */
    public synchronized void updateAudioCollectionLabel(long audioCollectionid, String newLabel) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:updateAudioCollectionLabel";
        db.executeUpdate("update AUDIO_COLLECTION_TBL set AUC_LABEL = ? where AUC_ID = ?", newLabel,audioCollectionid);
    }

    /**
     * Stores the flag as 1 or 0 through toInt(boolean), the two values parseBoolean accepts when
     * the row is read back.
     */
    public synchronized void updateAudioCollectionAutomaticDeletionAllowed(long audioCollectionid, boolean automaticDeletionAllowed) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:updateAudioCollectionAutomaticDeletionAllowed";
        db.executeUpdate("update AUDIO_COLLECTION_TBL set AUTOMATIC_DELETION_ALLOWED = ? where AUC_ID = ?", toInt(automaticDeletionAllowed),audioCollectionid);
    }

    /**
     * The current equalizer state is kept as preset id 0 with an empty label, balance item
     * included, and getCurrentEqualizerPreset reads it back.
     */
    public synchronized void setCurrentEqualizerPreset(EqualizerPreset currentPreset) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:setCurrentEqualizerPreset";
        updateEqualizerPreset(0L,"",currentPreset.getItemsIncludingBalanceItem());
    }

    /**
     * Saves under the preset's own id; the label column is written as an empty string here too,
     * not taken from the preset.
     */
    public synchronized void setEqualizerPreset(EqualizerPreset preset) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:setEqualizerPreset";
        updateEqualizerPreset(preset.getID(),"",preset.getItemsIncludingBalanceItem());
    }

    /**
     * Rewrites a preset in full: the header and all band rows for the id are deleted, the header
     * is inserted again, and one band row per item follows. Center frequency is stored as its int
     * value and level as its short value. An empty item list leaves a header with no bands, which
     * getEqualizerPreset returns as a preset with an empty item list.
     */
    private synchronized void updateEqualizerPreset(long id, String label,List<EqualizerPresetItem> items) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:updateEqualizerPreset";
        db.executeUpdate("delete from EQUALIZER_PRESET_TBL where EQUALIZER_PRESET_ID = ?", id);
        db.executeUpdate("delete from EQUALIZER_PRESET_VALUES_TBL where EQUALIZER_PRESET_ID = ?", id);
        db.executeUpdate("insert into EQUALIZER_PRESET_TBL(EQUALIZER_PRESET_ID, EQUALIZER_PRESET_LABEL) values (?, ?)", id, label);
        for (EqualizerPresetItem entry : items){
            db.executeUpdate("insert into EQUALIZER_PRESET_VALUES_TBL(EQUALIZER_PRESET_ID, BAND_CENTER_FREQUENCY, BAND_LEVEL) values (?, ?, ?)", id, entry.getCenterFrequency().intValue(), entry.getBandLevel().shortValue());
        }
    }

    /**
     * Changes one band's level in place. If no row matches both the preset id and the center
     * frequency, the update touches nothing and adds no row.
     */
    public synchronized void changeEqualizerPresetBandLevel(long equalizerPresetId, long bandCenterFrequency, short bandLevel) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:changeEqualizerPresetBandLevel";
        db.executeUpdate("update EQUALIZER_PRESET_VALUES_TBL set BAND_LEVEL = ? " +
                "where EQUALIZER_PRESET_ID = ? and BAND_CENTER_FREQUENCY = ?",
                bandLevel,
                equalizerPresetId,
                bandCenterFrequency);
    }

    /**
     * Reads preset id 0, the slot that setCurrentEqualizerPreset writes; the result is null while
     * no header row with id 0 exists.
     */
    public synchronized EqualizerPreset getCurrentEqualizerPreset() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getCurrentEqualizerPreset";
        return getEqualizerPreset(0L);
    }

    /**
     * The TreeSet sorts the ids in ascending order and drops duplicates; id 0, the
     * current-settings slot, is included when it exists.
     */
    public synchronized SortedSet<Long> getEqualizerPresetIDs() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getEqualizerPresetIDs";
        List<Long> fromDB = db.getLongListQueryValue("select EQUALIZER_PRESET_ID from EQUALIZER_PRESET_TBL");
        return new TreeSet<Long>(fromDB);
    }

    /**
     * Returns null when no header row exists for the id. Otherwise it returns a preset with its
     * label, empty if stored as null, and its bands in ascending center frequency. The band query
     * binds the id as a string, because rawQuery takes only string arguments. Band values are read
     * as longs and narrowed, frequency to int and level to short, matching how
     * updateEqualizerPreset stored them.
     */
    public synchronized EqualizerPreset getEqualizerPreset(long equalizerPresetID) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getEqualizerPreset";
        long count = db.getSingleLongQueryValue("select count(*) from EQUALIZER_PRESET_TBL where EQUALIZER_PRESET_ID = ?", equalizerPresetID);
        if (count == 0) return null;
        String label = db.getSingleStringQueryValue("select EQUALIZER_PRESET_LABEL from EQUALIZER_PRESET_TBL where EQUALIZER_PRESET_ID = ?", equalizerPresetID);
        if (label == null) label = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String sql = "select * from EQUALIZER_PRESET_VALUES_TBL where EQUALIZER_PRESET_ID = ? order by BAND_CENTER_FREQUENCY";
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("sql = >>" + sql + "<<");
        try {
            try {
                db = this.db.getReadableDatabase();
                cursor = db.rawQuery(sql, new String[]{""+equalizerPresetID});
                List<EqualizerPresetItem> items = new ArrayList<EqualizerPresetItem>();
                if (cursor.moveToFirst()){
                    // A null first column on the first band row yields the preset without bands,
                    // the same as the no-row case.
                    if (cursor.isNull(0)) return new EqualizerPreset(equalizerPresetID, label, items);
                    while (!cursor.isAfterLast()){
                        items.add(new EqualizerPresetItem(
                                (int)this.db.getLong(cursor, "BAND_CENTER_FREQUENCY"),
                                (short)this.db.getLong(cursor, "BAND_LEVEL")
                        ));
                        cursor.moveToNext();
                    }
                    return new EqualizerPreset(equalizerPresetID, label, items);
                }else{
                    return new EqualizerPreset(equalizerPresetID, label, items);
                }
            } catch (Exception e) {
                throw new Exception("Could not execute query >>" + sql + "<<", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Empties both collection tables, playlist rows first, and leaves settings, presets,
     * connections and the error log untouched.
     */
    public synchronized void deleteAllAudioCollections() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:deleteAllAudioCollections";
        db.executeUpdate("delete from INTERNAL_PLAYLIST_TBL");
        db.executeUpdate("delete from AUDIO_COLLECTION_TBL");
    }

    /**
     * Removes every band row and every header, including the current-settings slot with id 0, so
     * getCurrentEqualizerPreset returns null afterwards.
     */
    public void deleteAllEqualizerSettings() throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:deleteAllEqualizerSettings";
        db.executeUpdate("delete from EQUALIZER_PRESET_VALUES_TBL");
        db.executeUpdate("delete from EQUALIZER_PRESET_TBL");
    }

    /**
     * Reads connections ordered by name; a non-null id appends an equality filter on
     * NETWORK_CONNECTION_ID to the SQL. The type column's codes 1 and 2 are decoded by
     * parseNetworkConnectionType, which throws on any other code and so fails the whole read.
     */
    public synchronized List<NetworkConnection> getAllNetworkConnections(Long filterByID) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:getAllNetworkConnections";
        List<NetworkConnection> result = new ArrayList<NetworkConnection>();
        String sql = "select * from NETWORK_CONNECTION_TBL " + (filterByID != null ? "where NETWORK_CONNECTION_ID = " + filterByID : "")
                + " order by NETWORK_CONNECTION_NAME";
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            try {
                db = this.db.getReadableDatabase();
                cursor = db.rawQuery(sql, new String[]{});
                if (cursor.moveToFirst()) {
                    // As in the other readers, a null first column on the first row ends the read
                    // with an empty list.
                    if (cursor.isNull(0)) return result;
                    while (!cursor.isAfterLast()) {
                        NetworkConnection networkConnection = new NetworkConnection();
                        networkConnection.setId(this.db.getLong(cursor, "NETWORK_CONNECTION_ID"));
                        networkConnection.setName(this.db.getString(cursor, "NETWORK_CONNECTION_NAME"));
                        networkConnection.setType(parseNetworkConnectionType(this.db.getLong(cursor, "NETOWRK_CONNECTION_TYPE_ID")));
                        networkConnection.setServerName(this.db.getString(cursor, "SERVER_NAME"));
                        networkConnection.setPort(this.db.getInt(cursor, "PORT"));
                        networkConnection.setUsername(this.db.getString(cursor, "USERNAME"));
                        networkConnection.setPassword(this.db.getString(cursor, "PASSWORD"));
                        networkConnection.setOptions(this.db.getString(cursor, "OPTIONS"));

                        result.add(networkConnection);
                        cursor.moveToNext();
                    }
                } else {
                    return result;
                }
            } catch (Exception e) {
                throw new Exception("Could not execute query >>" + sql + "<<", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }


        return result;
    }

    /**
     * Allocates one past the highest NETWORK_CONNECTION_ID (1 for an empty table) and inserts the
     * row. The id is written back into the object only after a successful insert, so a failed
     * insert leaves the object's id unchanged. Name and server name go through bindString, which
     * rejects null; username, password and options may be null.
     */
    public synchronized void addNetworkConnection(NetworkConnection networkConnection)throws Exception {
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:addNetworkConnection";
        Long currentMaxID = db.getSingleLongQueryValue("select max(NETWORK_CONNECTION_ID) from NETWORK_CONNECTION_TBL");
        currentMaxID = EasyUtil.nullValue(currentMaxID, 0L);
        long nextID = currentMaxID + 1;
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("writing network connection: " + networkConnection);
        SQLiteStatement statement = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            statement = db.compileStatement("insert into NETWORK_CONNECTION_TBL(NETWORK_CONNECTION_ID, NETWORK_CONNECTION_NAME, " +
                    "NETOWRK_CONNECTION_TYPE_ID, SERVER_NAME, PORT, USERNAME," +
                    "PASSWORD, OPTIONS) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            statement.bindLong(1, nextID);
            statement.bindString(2, networkConnection.getName());
            statement.bindLong(3, toNetworkConnectionTypeID(networkConnection.getType()));
            statement.bindString(4, networkConnection.getServerName());
            statement.bindLong(5,networkConnection.getPort());
            this.db.bindStringOrNull(statement, 6, networkConnection.getUsername());
            this.db.bindStringOrNull(statement, 7, networkConnection.getPassword());
            this.db.bindStringOrNull(statement, 8, networkConnection.getOptions());
            statement.execute();
            networkConnection.setId(nextID);
        } catch (Exception e) {
            throw new Exception("Could not write network connection to database = " +
                    ">>insert into NETWORK_CONNECTION_TBL(NETWORK_CONNECTION_ID, NETWORK_CONNECTION_NAME, NETOWRK_CONNECTION_TYPE_ID, SERVER_NAME, PORT, USERNAME,PASSWORD, OPTIONS) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)" +
                    "<<, error = " + EasyUtil.toString(e), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Overwrites all columns of the connection with the given id; the object's own id is not
     * consulted. Bind positions 1 to 8 follow the placeholder order in the SQL text.
     */
    public synchronized void updateNetworkConnection(long id, NetworkConnection networkConnection) throws Exception{
        BrightSoundTopExceptionHandler.codePosition = "BrightSoundDA:updateNetworkConnection";
        if (BuildConfig.DEBUG) EasyAndroidLogger.debug("updating network connection: " + networkConnection);
        SQLiteStatement statement = null;
        SQLiteDatabase db = null;
        try {
            db = this.db.getWritableDatabase();
            statement = db.compileStatement("update NETWORK_CONNECTION_TBL set NETWORK_CONNECTION_NAME = ?, " +
                    "NETOWRK_CONNECTION_TYPE_ID = ?, SERVER_NAME = ?, PORT = ?, USERNAME = ?," +
                    "PASSWORD = ?, OPTIONS = ? " +
                    "where NETWORK_CONNECTION_ID = ?");
            statement.bindString(1, networkConnection.getName());
            statement.bindLong(2, toNetworkConnectionTypeID(networkConnection.getType()));
            statement.bindString(3, networkConnection.getServerName());
            statement.bindLong(4,networkConnection.getPort());
            this.db.bindStringOrNull(statement, 5, networkConnection.getUsername());
            this.db.bindStringOrNull(statement, 6, networkConnection.getPassword());
            this.db.bindStringOrNull(statement, 7, networkConnection.getOptions());
            statement.bindLong(8, id);
            statement.execute();
        } catch (Exception e) {
            throw new Exception("Could not update network connection in database = >>update NETWORK_CONNECTION_TBL set NETWORK_CONNECTION_NAME = ?, NETOWRK_CONNECTION_TYPE_ID = ?, SERVER_NAME = ?, PORT = ?, USERNAME = ?,PASSWORD = ?, OPTIONS = ? where NETWORK_CONNECTION_ID = ?<<, error = " + EasyUtil.toString(e), e);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Encodes the connection type as 1 for SFTP and 2 for SMB, and parseNetworkConnectionType must
     * stay its inverse. A null or any other type throws.
     */
    private long toNetworkConnectionTypeID(NetworkConnection.NetworkConnectionType type) throws Exception{
        if (type == NetworkConnection.NetworkConnectionType.SFTP) return 1;
        if (type == NetworkConnection.NetworkConnectionType.SMB) return 2;
        throw new Exception("Unknown network connection type: " + type);
    }

    private NetworkConnection.NetworkConnectionType parseNetworkConnectionType(long typeId) throws Exception{
        if (typeId == 1) return NetworkConnection.NetworkConnectionType.SFTP;
        if (typeId == 2) return NetworkConnection.NetworkConnectionType.SMB;
        throw new Exception("Unknown network connection type id: " + typeId);
    }

    /**
     * Encodes a flag as 1 or 0, the two values parseBoolean accepts when reading it back.
     */
    private int toInt(boolean val){
        if (val) return 1;
        return 0;
    }
}
