/*
 * Serves the external audio table from an in-memory SQLite table that is rebuilt on every query by
 * scanning the music folder and reading tags with jaudiotagger. Other URIs get null, and writes
 * throw.
 */
package de.renlezo.brightsound.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the device's media library (MediaStore), which Robolectric does not provide. A
 * ContentProvider for the "media" authority that answers queries on the external audio table
 * (content://media/external/audio/media) with the columns that MediaStoreDA reads. Like the
 * device's media scanner it fills the table from the audio files under the music folder
 * (Environment.DIRECTORY_MUSIC) and their tags, read with jaudiotagger; it scans again for each
 * query, and SQLite applies the selection, its arguments and the sort order. The start and the
 * tests register it with Robolectric.setupContentProvider(MediaStoreStub.class, "media").
 */
public class MediaStoreStub extends ContentProvider {

    private static final String TABLE = "audio";
    private static final String[] AUDIO_ENDINGS = {"mp3", "ogg", "flac", "wav", "m4a", "aac", "wma", "opus"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return null;
        }
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY, "
                + MediaStore.Audio.Media.DATA + " TEXT, " + MediaStore.Audio.Media.TITLE + " TEXT, "
                + MediaStore.Audio.Media.ARTIST + " TEXT, " + MediaStore.Audio.Media.ALBUM + " TEXT, "
                + MediaStore.Audio.Media.ALBUM_ID + " INTEGER, " + MediaStore.Audio.Media.DURATION + " INTEGER, "
                + MediaStore.Audio.Media.TRACK + " INTEGER, " + MediaStore.Audio.Media.RELATIVE_PATH + " TEXT)");
        scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), new HashMap<String, Long>());
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan(File folder, Map<String, Long> albumIDs) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                scan(child, albumIDs);
            } else if (isAudioFile(child)) {
                add(child, albumIDs);
            }
        }
    }

    private static boolean isAudioFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return Arrays.asList(AUDIO_ENDINGS).contains(name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * A file without readable tags is listed by its name, as the scanner does.
     */
    private void add(File file, Map<String, Long> albumIDs) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            values.put(MediaStore.Audio.Media.DURATION, Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = audioFile.getTag();
            if (tag != null) {
                putIfPresent(values, MediaStore.Audio.Media.TITLE, tag.getFirst(FieldKey.TITLE));
                putIfPresent(values, MediaStore.Audio.Media.ARTIST, tag.getFirst(FieldKey.ARTIST));
                putIfPresent(values, MediaStore.Audio.Media.ALBUM, tag.getFirst(FieldKey.ALBUM));
                String track = tag.getFirst(FieldKey.TRACK);
                if (track != null && track.matches("\\d+")) {
                    values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(track));
                }
            }
        } catch (Exception e) {
            // no tags: the name stands for the title
        }
        String albumKey = values.getAsString(MediaStore.Audio.Media.ARTIST) + "\n" + values.getAsString(MediaStore.Audio.Media.ALBUM);
        if (!albumIDs.containsKey(albumKey)) {
            albumIDs.put(albumKey, (long) albumIDs.size() + 1);
        }
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumIDs.get(albumKey));
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, file.getParentFile().getAbsolutePath().substring(root.length()) + "/");
        db.insert(TABLE, null, values);
    }

    private static void putIfPresent(ContentValues values, String column, String value) {
        if (value != null && !value.isEmpty()) {
            values.put(column, value);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media library is read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media library is read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media library is read-only here");
    }
}
