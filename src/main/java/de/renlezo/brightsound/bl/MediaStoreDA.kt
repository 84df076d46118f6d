/*
 * Reads the device's audio library through MediaStore's external audio content URI and turns its
 * rows into sorted sets, lists, item URIs, durations, files and album-art bitmaps. Each method
 * builds a projection, often with an exact artist/title selection, runs one query, walks the
 * cursor from moveToFirst and closes it through use. The library-wide listings query through
 * BSDBUtil.query with an Activity. The single-item lookups call the Context's ContentResolver
 * directly and dereference its cursor with !!. No state is kept between calls; album art is found
 * by first collecting album ids with getAlbumIDs and then opening each id's artwork until one
 * decodes.
 */
package de.renlezo.brightsound.bl

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import de.renlezo.brightsound.BuildConfig
import de.renlezo.brightsound.db.BSDBUtil
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger
import de.renlezo.generalclasses.bl.EasySortedMapXToSetOfY
import de.renlezo.generalclasses.bl.EasyUtil
import de.renlezo.generalclasses.bl.Pair
import java.io.File
import java.io.InputStream
import java.util.SortedSet
import java.util.TreeSet

object MediaStoreDA {

    /**
     * Collects every distinct artist of the audio rows. The TreeSet removes duplicates and keeps
     * names in natural String order, and rows without an artist collapse into the single ""
     * fallback given to EasyUtil.nullValue.
     */
    @JvmStatic
    fun getArtistNames(activity: Activity?): SortedSet<String> {
        val result: SortedSet<String> = TreeSet()

        val projection = arrayOf(
            MediaStore.Audio.Media.ARTIST
        )

        // No selection or sort order is passed: all external audio rows are read, and the set does
        // the sorting and de-duplication.
        val cursor = BSDBUtil.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                // The column index is looked up once, after moveToFirst confirmed a row; an empty
                // library skips the loop and returns an empty set.
                val indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                do {
                    val currArtistName = EasyUtil.nullValue(cursor.getString(indexArtist), "")
                    result.add(currArtistName)
                } while (cursor.moveToNext())
            }
        }

        return result
    }

    /**
     * Distinct (artist, album) pairs, so the many tracks of one album yield one entry; TreeSet
     * compares the Pair instances, so Pair must be Comparable for add to succeed.
     */
    @JvmStatic
    fun getArtistAndAlbumNames(activity: Activity?): SortedSet<Pair<String, String>> {
        val result: SortedSet<Pair<String, String>> = TreeSet()

        val projection = arrayOf(
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM
        )

        val cursor = BSDBUtil.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val indexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                do {
                    val currArtistName = EasyUtil.nullValue(cursor.getString(indexArtist), "")
                    val currAlbumName = EasyUtil.nullValue(cursor.getString(indexAlbum), "")
                    result.add(Pair(currArtistName, currAlbumName))
                } while (cursor.moveToNext())
            }
        }

        return result
    }

    /**
     * Lists the directories one level below basePath that contain audio, as relative paths that
     * keep their trailing slash.
     */
    @JvmStatic
    fun getRelativePathsDirs(activity: Activity, basePath: String): SortedSet<String> {
        val result: SortedSet<String> = TreeSet()

        val projection = arrayOf(
            MediaStore.Audio.Media.RELATIVE_PATH
        )

        // An empty basePath means no filter, so every row's relative path is read and cut at its
        // first slash.
        val selection: String? = if (basePath.isEmpty()) {
            null
        } else {
            "relative_path like ?"
        }
        val selectionArgs: Array<String>? = if (basePath.isEmpty()) {
            null
        } else {
            // Prefix match: the trailing % lets LIKE accept any relative path that starts with
            // basePath.
            arrayOf("$basePath%")
        }

        val cursor = BSDBUtil.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null)
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)
                do {
                    var curr = EasyUtil.nullValue(cursor.getString(index), "")
                    // keep only the first directory level below basePath
                    val indexSlash = curr.indexOf("/", basePath.length)
                    // Example: with basePath "Music/" and "Music/Rock/Live/", the search starts at
                    // index 6 and finds the slash at 10, and the inclusive range 0..10 keeps
                    // "Music/Rock/". A row equal to "Music/" has no slash from index 6 on and is
                    // added unchanged.
                    if (indexSlash >= 0) {
                        curr = curr.substring(0..indexSlash)
                    }
                    result.add(curr)
                } while (cursor.moveToNext())
            }
        }

        return result
    }

    /**
     * Groups titles by (artist, album) and reports each group that has at least
     * minimumNumberOfTitles titles, together with that count.
     */
    @JvmStatic
    fun getArtistAlbumNamesWithNumberOfTitles(activity: Activity?, minimumNumberOfTitles: Int): List<ArtistAlbumNamesWithNumberOfTitles> {
        val result: MutableList<ArtistAlbumNamesWithNumberOfTitles> = ArrayList()

        // Maps an artist/album pair to the titles seen for it; its keySet order becomes the order
        // of the returned list.
        val map: EasySortedMapXToSetOfY<Pair<String, String>, String> = EasySortedMapXToSetOfY()
        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM
        )

        val cursor = BSDBUtil.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val indexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val indexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                do {
                    val currArtistName = EasyUtil.nullValue(cursor.getString(indexArtist), "")
                    val currAlbumName = EasyUtil.nullValue(cursor.getString(indexAlbum), "")
                    val currTitle = EasyUtil.nullValue(cursor.getString(indexTitle), "")
                    map.add(Pair(currArtistName, currAlbumName), currTitle)
                } while (cursor.moveToNext())

                // Runs inside the moveToFirst branch, so an empty cursor returns an empty list
                // without touching the map.
                for (curr in map.keySet()) {
                    val count = map.get(curr).size
                    // Inclusive lower bound: with minimumNumberOfTitles 3, a group with 3 titles
                    // is kept and one with 2 is skipped; a zero or negative minimum keeps every
                    // group.
                    if (count < minimumNumberOfTitles) {
                        continue
                    }
                    val currResult = ArtistAlbumNamesWithNumberOfTitles(
                        curr.first,
                        curr.second,
                        count
                    )
                    result.add(currResult)
                }
            }
        }

        return result
    }

    /**
     * Uses the same grouping as getArtistAlbumNamesWithNumberOfTitles but returns only the pairs,
     * in a sorted set.
     */
    fun getArtistAndAlbumNames(activity: Activity?, minimumNumberOfTitles: Int): SortedSet<Pair<String, String>> {
        // A non-positive minimum skips the title query and returns every pair from the
        // one-argument overload.
        if (minimumNumberOfTitles <= 0) {
            return getArtistAndAlbumNames(activity)
        }

        val result: SortedSet<Pair<String, String>> = TreeSet()

        val map: EasySortedMapXToSetOfY<Pair<String, String>, String> = EasySortedMapXToSetOfY()
        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM
        )

        val cursor = BSDBUtil.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val indexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val indexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                do {
                    val currArtistName = EasyUtil.nullValue(cursor.getString(indexArtist), "")
                    val currAlbumName = EasyUtil.nullValue(cursor.getString(indexAlbum), "")
                    val currTitle = EasyUtil.nullValue(cursor.getString(indexTitle), "")
                    map.add(Pair(currArtistName, currAlbumName), currTitle)
                } while (cursor.moveToNext())

                for (curr in map.keySet()) {
                    // Strictly greater: with minimumNumberOfTitles 2, a group needs 3 titles. This
                    // differs from the >= test in getArtistAlbumNamesWithNumberOfTitles.
                    if (map.get(curr).size > minimumNumberOfTitles) {
                        result.add(curr)
                    }
                }
            }
        }

        return result
    }

    /**
     * Distinct (artist, title) pairs across all audio rows; the same song stored on several albums
     * or in several files is listed once.
     */
    @JvmStatic
    fun getArtistAndTitleNames(activity: Activity?): SortedSet<Pair<String, String>> {
        val result: SortedSet<Pair<String, String>> = TreeSet()

        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST
        )

        val cursor = BSDBUtil.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
        cursor.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val indexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                do {
                    val currArtistName = EasyUtil.nullValue(cursor.getString(indexArtist), "")
                    val currTitle = EasyUtil.nullValue(cursor.getString(indexTitle), "")
                    result.add(Pair(currArtistName, currTitle))
                } while (cursor.moveToNext())
            }
        }

        return result
    }

    /**
     * get the uri of an audio item. Active caller must have read external media permissions.
     * @param context used to access the contentresolver funtions
     * @param artist search the audio item of this artist in media store. Parameter may not be null
     * @param title search the audio item of this title in media store. Parameter may not be null
     */
    fun getTitleURIOfTitle(context: Context, artist: String?, title: String?): Uri? {
        // getTitleID throws for a null artist or title, so a null id here only means that no row
        // matched.
        val id = getTitleID(context, artist, title)
        if (BuildConfig.DEBUG) {
            EasyAndroidLogger.debug("id = $id")
        }
        if (id == null) {
            return null
        } else {
            // Builds the item URI by appending the row id; for example, id 42 becomes
            // EXTERNAL_CONTENT_URI followed by /42.
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        }
    }

    /**
     * Returns the _ID of the first row whose artist and title equal the arguments exactly. With
     * several matches, the provider's row order decides which id is returned.
     */
    private fun getTitleID(context: Context, artist: String?, title: String?): Long? {
        if (artist == null) {
            throw Exception("Parameter artist is null")
        }

        if (title == null) {
            throw Exception("Parameter title is null")
        }

        var result: Long? = null

        val projection = arrayOf(
            MediaStore.Audio.Media._ID
        )
        // Placeholders keep artist and title out of the SQL text, so quotes in names need no
        // escaping.
        val selection: String = MediaStore.Audio.Media.ARTIST + " = ? AND " + MediaStore.Audio.Media.TITLE + " = ?"
        val selectionArgs = arrayOf<String>(
            artist,
            title
        )

        val cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )

        // A null cursor from the resolver throws NullPointerException here rather than returning
        // null; use closes a non-null cursor even if reading throws.
        cursor!!.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                result = cursor.getLong(index)
            }
        }

        return result
    }

    /**
     * Active caller must have read external media permissions.
     */
    @JvmStatic
    fun getDuration(context: Context, artist: String?, title: String?): Long? {
        // Uses the same exact artist/title match as getTitleID and reads the DURATION of the first
        // matching row.
        if (artist == null) {
            throw Exception("Parameter artist is null")
        }

        if (title == null) {
            throw Exception("Parameter title is null")
        }

        var result: Long? = null

        val projection = arrayOf(
            MediaStore.Audio.Media.DURATION
        )

        val selection: String = MediaStore.Audio.Media.ARTIST + " = ? AND " + MediaStore.Audio.Media.TITLE + " = ?"
        val selectionArgs = arrayOf<String>(
            artist,
            title
        )

        val cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )

        cursor!!.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                // A NULL duration column leaves result null, so callers get the same null as when
                // no row matches.
                if (!cursor.isNull(indexDuration)) {
                    result = cursor.getLong(indexDuration)
                }
            }
        }

        return result
    }

    /**
     * Active caller must have read external media permissions.
     */
    @JvmStatic
    fun getDurationForFile(context: Context, file: File?): Long? {
        // A null file yields null without querying.
        if (file == null) {
            return null
        }

        val projection = arrayOf(
            MediaStore.Audio.Media.DURATION
        )

        // Matches on the _data column, which holds the stored file path, so the File's absolute
        // path must equal that path character for character.
        val selection = "_data = ?"
        val selectionArgs = arrayOf(
            file.absolutePath
        )

        val cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )

        cursor!!.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)

                // The duration is read without an isNull check; the test below turns a value of 0
                // into null.
                val durationRaw = cursor.getLong(indexDuration)

                // A stored duration of 0 is reported as null, just like a missing row; returning
                // from inside use still closes the cursor.
                return if (durationRaw == 0L) {
                    null
                } else {
                    durationRaw
                }
            }
        }

        return null
    }

    /**
     * Active caller must have read external media permissions.
     *
     * @param file the resulting pair can never be null: the first element will be the artist and
     * the second the title of the file. If the artist or title are null then the empty string
     * will be inserted.
     * If either the given file or no data for that can be found in media store, then null will returned.
     */
    @JvmStatic
    fun getArtistAndTitleForFile(context: Context, file: File?): Pair<String, String>? {
        if (file == null) {
            return null
        }
        if (BuildConfig.DEBUG) {
            EasyAndroidLogger.debug("path = '" + file.absolutePath + "'")
        }

        val projection = arrayOf(
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE
        )

        // Looks up the file by path as getDurationForFile does; only the first matching row is
        // used.
        val selection = "_data = ?"
        val selectionArgs = arrayOf(
            file.absolutePath
        )

        val cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )

        cursor!!.use { cursor ->
            if (cursor.moveToFirst()) {
                if (BuildConfig.DEBUG) {
                    EasyAndroidLogger.debug("found results")
                }

                val indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val indexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artist = EasyUtil.nullValue(cursor.getString(indexArtist), "")
                val title = EasyUtil.nullValue(cursor.getString(indexTitle), "")

                // Returning inside use closes the cursor before the pair reaches the caller.
                return Pair(artist, title)
            } else {
                if (BuildConfig.DEBUG) {
                    EasyAndroidLogger.debug("no results found for file '" + file.absolutePath + "'")
                }
            }
        }

        return null
    }

    /**
     * Active caller must have read external media permissions.
     *
     * @return the files of all audio items with the given artist and title, or null if artist or title is null.
     */
    @JvmStatic
    fun getFilesForArtistAndTitle(context: Context, artist: String?, title: String?): List<File>? {
        // The list is created before the null check. A null artist or title returns null, while a
        // query with no matching rows returns this list empty.
        val result = ArrayList<File>()

        if ((artist == null) || (title == null)) {
            return null
        }
        if (BuildConfig.DEBUG) {
            EasyAndroidLogger.debug("artist = '" + artist + "', title ='" + title + "'")
        }

        val projection = arrayOf(
            MediaStore.Audio.Media.DATA
        )

        // These raw column names name the same columns as the ARTIST and TITLE constants used
        // elsewhere, and the match is exact.
        val selection = "artist = ? AND title = ?"
        val selectionArgs = arrayOf(
            artist,
            title
        )

        val cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )

        cursor!!.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // The index is looked up on every row. Each DATA value becomes one File, so
                    // all stored copies of a song are returned.
                    val indexFile = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                    val curr = cursor.getString(indexFile)
                    result.add(File(curr))
                } while (cursor.moveToNext())

                if (BuildConfig.DEBUG) {
                    EasyAndroidLogger.debug("found results")
                }
            } else {
                if (BuildConfig.DEBUG) {
                    EasyAndroidLogger.debug("no results found for artist '$artist' and title '$title'")
                }
            }
        }

        return result
    }


    /**
     * Active caller must have read external media permissions.
     *
     * @param artist must not be null.
     * @param album may be null.
     * @param title may be null. If it is not null, only the first found item is returned.
     * @param eachTitleOnlyOnce the database table that is used may contain one title twice. Set this to true
     * if it should only appear once in the RESULT.
     */
    @JvmStatic
    fun getAudioItems(
        context: Context,
        artist: String?,
        album: String?,
        title: String?,
        eachTitleOnlyOnce: Boolean
    ): List<MediaStoreAudioItem> {
        // Only artist is checked here; album and title choose the query shape below.
        if (artist == null) {
            throw Exception("Parameter artist may not be null")
        }

        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION
        )

        val selection: String
        val selectionArgs: Array<String>
        val sortOrder: String?
        if (album != null) {
            // Album takes precedence over title: the query filters by artist and album and sorts
            // by track number, then title, and title plays no part in the selection.
            selection = MediaStore.Audio.Media.ARTIST + " = ? AND " + MediaStore.Audio.Media.ALBUM + " = ?"
            selectionArgs = arrayOf(
                artist,
                album
            )
            sortOrder = MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE
        } else if (title != null) {
            // With an artist and a title but no album, no sort order is given, and the loop below
            // stops after the first row.
            selection = MediaStore.Audio.Media.ARTIST + " = ? AND " + MediaStore.Audio.Media.TITLE + " = ?"
            selectionArgs = arrayOf(
                artist,
                title
            )
            sortOrder = null
        } else {
            // With only an artist, every item of that artist is returned, ordered by album, then
            // track, then title.
            selection = MediaStore.Audio.Media.ARTIST + " = ?"
            selectionArgs = arrayOf(
                artist
            )
            sortOrder = MediaStore.Audio.Media.ALBUM+ ", " + MediaStore.Audio.Media.TRACK + ", " + (MediaStore.Audio.Media.TITLE)
        }


        // Holds the (artist, title) keys already emitted. Album is not part of the key, so with
        // the artist-only sort, the copy on the alphabetically first album is the one kept.
        val titleAlreadyFound: SortedSet<Pair<String, String>> = TreeSet()

        val result: MutableList<MediaStoreAudioItem> = ArrayList()
        val cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        cursor!!.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexArtist = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val indexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val indexTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val indexDuration = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val indexId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)


                do {
                    var addCurr = true
                    val currArtist = EasyUtil.nullValue(cursor.getString(indexArtist), "")
                    val currTitle = EasyUtil.nullValue(cursor.getString(indexTitle), "")

                    // The first occurrence of a pair is kept; later rows with the same artist and
                    // title are skipped before their other columns are read.
                    if (eachTitleOnlyOnce) {
                        val currPair = Pair(currArtist, currTitle)
                        if (titleAlreadyFound.contains(currPair)) {
                            addCurr = false
                        } else {
                            titleAlreadyFound.add(currPair)
                        }
                    }

                    if (addCurr) {
                        // A duration of zero or less becomes a null length in the item.
                        val length = cursor.getLong(indexDuration).let { if (it <= 0) null else it }
                        val currAlbum = EasyUtil.nullValue(cursor.getString(indexAlbum), "")

                        val currResult = MediaStoreAudioItem(
                            cursor.getLong(indexId),
                            currArtist,
                            currAlbum,
                            currTitle,
                            length
                        )
                        result.add(currResult)
                    }

                    // This check applies to every query shape, so any non-null title returns after
                    // the first row, even in the album branch. The first row is always added,
                    // because the de-duplication set starts empty, so exactly one item comes back
                    // when a row exists.
                    if (title != null) {
                        return result
                    }
                } while (cursor.moveToNext())
            }
        }

        return result
    }

    /**
     * Collects the ALBUM_ID of every row that matches the artist and title exactly; a null or
     * empty argument returns an empty set without querying.
     */
    fun getAlbumIDs(context: Context, artist: String?, title: String?): Set<Long> {
        // The HashSet drops ids repeated when several files of a song share an album. Its
        // iteration order is unspecified, and that order decides which album getAlbumArt tries
        // first.
        val result: MutableSet<Long> = HashSet()
        if (artist == null || title == null || artist.isEmpty() || title.isEmpty()) {
            return result
        }

        val projection = arrayOf(
            MediaStore.Audio.Media.ALBUM_ID
        )

        val selection = "artist = ? AND title = ?"
        val selectionArgs = arrayOf(
            artist,
            title
        )

        val cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )

        cursor!!.use { cursor ->
            if (cursor.moveToFirst()) {
                val indexAlbum = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                do {
                    result.add(cursor.getLong(indexAlbum))
                } while (cursor.moveToNext())
            }
        }

        return result
    }

    @JvmStatic
    fun getAlbumArt(context: Context, artist: String?, title: String?): Bitmap? {
        // A null or empty artist or title skips the lookup and returns null.
        if (artist != null && title != null && artist.isNotEmpty() && title.isNotEmpty()) {

            val albumIDs = getAlbumIDs(context, artist, title)
            if (BuildConfig.DEBUG) {
                EasyAndroidLogger.debug("album ids:" + EasyUtil.toString(albumIDs, "", "", ", "))
            }

            for (id in albumIDs) {
                // An album without stored artwork fails to open, and decodeStream returns null for
                // data it cannot decode. In both cases the next album id is tried.
                val result = try {
                    getAlbumArt(context, id)
                } catch (e: Exception) {
                    null
                }
                if (result != null) {
                    if (BuildConfig.DEBUG) {
                        EasyAndroidLogger.debug("found album art")
                    }
                    // The first album id whose artwork decodes wins, and the remaining ids are not
                    // tried; if every id fails, the loop ends and null is returned.
                    return result
                } else {
                    if (BuildConfig.DEBUG) {
                        EasyAndroidLogger.debug("found NO album art")
                    }
                }
            }
        }
        return null
    }

    /**
     * Opens the artwork stored for one album id and decodes it. A failure to open propagates as an
     * exception, which the artist/title overload catches.
     */
    fun getAlbumArt(context: Context, albumID: Long?): Bitmap? {
        val sArtworkUri = Uri.parse("content://media/external/audio/albumart")

        val data = ContentUris.withAppendedId(sArtworkUri, albumID!!) ?: return null

        val cr: ContentResolver = context.getContentResolver()
        var inputStream: InputStream? = null
        try {
            inputStream = cr.openInputStream(data)
            return BitmapFactory.decodeStream(inputStream)
        } finally {
            // finally closes the stream whether decoding succeeds or throws; inputStream stays
            // null if opening failed, so there is nothing to close then.
            inputStream?.close()
        }
    }
}
