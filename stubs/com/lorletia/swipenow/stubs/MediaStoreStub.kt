/*
 * Stands in for the device's MediaStore (content provider authority "media") on the Robolectric
 * host: one SQLite table of rows for the image and video files under a folder, with the columns
 * the app reads, answering query/update/delete/openFile on the real files and the delete and write
 * consent requests that MediaStore.createDeleteRequest/createWriteRequest make through call().
 */
package com.lorletia.swipenow.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender

/**
 * Builds a host-side media index: install creates the provider through Robolectric, sets root and
 * then runs every matching file through add, so root must be set before any add, update or
 * placement call. query, update, delete, openFile and getType all find their rows through where
 * and ids, so a URI path other than images, video or file throws. call hands out a PendingIntent
 * whose saved intent answer later reads, either removing the listed items or adding their ids to
 * granted, which update checks while writeNeedsConsent is true.
 */
class MediaStoreStub : ContentProvider() {

    /** As on a device for files the app does not own: update() needs a granted write request. */
    var writeNeedsConsent = true
    private lateinit var root: File
    private lateinit var db: SQLiteDatabase
    private val granted = HashSet<Long>()
    private var requests = 0

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _data TEXT," +
                " relative_path TEXT, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER," +
                " date_added INTEGER, date_modified INTEGER, mime_type TEXT, _size INTEGER, width INTEGER," +
                " height INTEGER, duration INTEGER, is_favorite INTEGER DEFAULT 0, media_type INTEGER)",
        )
        return true
    }

    /** Indexes [file] (created under the folder) and tells observers the library changed. */
    fun add(file: File): Uri {
        val mime = MIME.getValue(file.extension.lowercase())
        val v = placement(file)
        v.put(MediaColumns.MIME_TYPE, mime)
        v.put(MediaColumns.SIZE, file.length())
        v.put(MediaColumns.DATE_TAKEN, file.lastModified())
        v.put(MediaColumns.DATE_ADDED, file.lastModified() / 1000)
        v.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000)
        if (mime.startsWith("video/")) {
            v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            v.put(MediaColumns.DURATION, mp4DurationMs(file))
        } else {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, o)
            v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            v.put(MediaColumns.WIDTH, o.outWidth)
            v.put(MediaColumns.HEIGHT, o.outHeight)
        }
        val uri = itemUri(db.insert("files", null, v))
        notify(uri)
        return uri
    }

    /** Deletes the file and its row outside the app (as another app would) and notifies. */
    fun remove(uri: Uri) {
        delete(uri, null, null)
    }

    /**
     * Plays the user on the consent request [activity] launched last: Allow deletes the items (delete
     * request) or grants write access to them (write request), then RESULT_OK goes to the activity's
     * result launcher; Deny changes nothing and delivers RESULT_CANCELED.
     */
    fun answer(activity: Activity, allow: Boolean) {
        val sent = shadowOf(activity).lastIntentSenderRequest ?: error("no consent request was launched")
        val request = shadowOf((sent.intentSender as RoboIntentSender).pendingIntent).savedIntent
        val uris = request.getParcelableArrayListExtra("uris", Uri::class.java).orEmpty()
        if (allow) {
            if (request.action == DELETE_REQUEST) uris.forEach(::remove) else uris.forEach { granted += ContentUris.parseId(it) }
        }
        shadowOf(activity).callOnActivityResult(
            sent.requestCode, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null,
        )
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null)

    /** The Bundle form also honours QUERY_ARG_LIMIT/OFFSET and QUERY_ARG_SORT_COLUMNS/DIRECTION. */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor {
        val a = queryArgs ?: Bundle.EMPTY
        val (where, whereArgs) = where(uri, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))
        val sort = a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER)
            ?: a.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)?.let { ContentResolver.createSqlSortClause(a) }
        val limit = a.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)
            ?: if (a.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
                "${a.getInt(ContentResolver.QUERY_ARG_OFFSET)},${a.getInt(ContentResolver.QUERY_ARG_LIMIT)}"
            } else null
        return db.query("files", projection, where, whereArgs, null, null, sort, limit)
    }

    /** IS_FAVORITE and other columns are written as given; RELATIVE_PATH also moves the real file. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val ids = ids(uri, selection, args)
        ids.firstOrNull { writeNeedsConsent && it !in granted }?.let {
            throw SecurityException("${context!!.packageName} has no access to ${itemUri(it)}")
        }
        ids.forEach { id ->
            val v = ContentValues(values)
            v.getAsString(MediaColumns.RELATIVE_PATH)?.let { rel ->
                val old = File(column(id, MediaColumns.DATA))
                val moved = File(File(root, rel), old.name)
                moved.parentFile!!.mkdirs()
                if (!old.renameTo(moved)) throw IllegalStateException("cannot move $old to $moved")
                v.putAll(placement(moved))
            }
            db.update("files", v, "_id = ?", arrayOf("$id"))
            notify(itemUri(id))
        }
        return ids.size
    }

    /**
     * This stub deletes any matching row and file without asking for consent, unlike MediaStore,
     * which refuses to delete items the app does not own unless the user has granted a delete
     * request.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val ids = ids(uri, selection, args)
        ids.forEach { id ->
            val item = itemUri(id)
            File(column(id, MediaColumns.DATA)).delete()
            db.delete("files", "_id = ?", arrayOf("$id"))
            notify(item)
        }
        return ids.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = ids(uri, null, null).firstOrNull()?.let { column(it, MediaColumns.DATA) }
            ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = ids(uri, null, null).firstOrNull()?.let { column(it, MediaColumns.MIME_TYPE) }

    /**
     * This stub ignores the values and always returns null without adding a row, unlike
     * MediaStore, which inserts a row and returns the new item's content Uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /** MediaStore.createDeleteRequest / createWriteRequest: a PendingIntent for the consent screen. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != DELETE_REQUEST && method != WRITE_REQUEST) return super.call(method, arg, extras)
        val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        val uris = ArrayList((0 until clip.itemCount).map { clip.getItemAt(it).uri })
        val intent = Intent(method).putParcelableArrayListExtra("uris", uris)
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, ++requests, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /** The rows [uri] names (a collection or one item), narrowed by [selection]. */
    private fun ids(uri: Uri, selection: String?, args: Array<String>?): List<Long> {
        val (where, whereArgs) = where(uri, selection, args)
        return db.query("files", arrayOf("_id"), where, whereArgs, null, null, null).use { c ->
            List(c.count) { c.moveToNext(); c.getLong(0) }
        }
    }

    /** .../{images|video}/media[/id] and .../file[/id] on any volume (external, external_primary). */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val s = uri.pathSegments
        val clauses = mutableListOf<String>()
        val whereArgs = mutableListOf<String>()
        when (s.getOrNull(1)) {
            "images" -> clauses += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
            "video" -> clauses += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
            "file" -> Unit
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        s.getOrNull(if (s[1] == "file") 2 else 3)?.let { clauses += "_id = ?"; whereArgs += it }
        selection?.let { clauses += "($it)"; whereArgs += args.orEmpty() }
        return clauses.joinToString(" AND ") to whereArgs.toTypedArray()
    }

    private fun column(id: Long, name: String): String? =
        db.query("files", arrayOf(name), "_id = ?", arrayOf("$id"), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    private fun itemUri(id: Long): Uri {
        val video = column(id, MediaStore.Files.FileColumns.MEDIA_TYPE) == "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        return ContentUris.withAppendedId(
            if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id,
        )
    }

    private fun notify(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    /** The columns that follow from where [file] sits under the folder. */
    private fun placement(file: File): ContentValues {
        val folder = file.parentFile!!.relativeTo(root).invariantSeparatorsPath
        return ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, file.name)
            put(MediaColumns.DATA, file.absolutePath)
            put(MediaColumns.RELATIVE_PATH, if (folder.isEmpty()) "" else "$folder/")
            put(MediaColumns.BUCKET_ID, folder.lowercase().hashCode())
            put(MediaColumns.BUCKET_DISPLAY_NAME, file.parentFile!!.name)
        }
    }

    companion object {
        private const val DELETE_REQUEST = "create_delete_request"
        private const val WRITE_REQUEST = "create_write_request"
        private val MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
            "gif" to "image/gif", "mp4" to "video/mp4", "3gp" to "video/3gpp", "webm" to "video/webm",
            "mkv" to "video/x-matroska",
        )

        /** Registers a stub for authority "media" holding every image and video under [folder]. */
        fun install(folder: File): MediaStoreStub =
            Robolectric.buildContentProvider(MediaStoreStub::class.java).create(MediaStore.AUTHORITY).get().apply {
                root = folder.absoluteFile
                root.walk().filter { it.isFile && it.extension.lowercase() in MIME }.sorted().forEach { add(it) }
            }

        /** Duration from the ISO-BMFF movie header (mp4/3gp: moov/mvhd); 0 when there is none. */
        private fun mp4DurationMs(file: File): Long = runCatching {
            RandomAccessFile(file, "r").use { r ->
                var pos = 0L
                while (pos + 8 <= r.length()) {
                    r.seek(pos)
                    val size = r.readInt().toLong() and 0xffffffffL
                    val type = ByteArray(4).also { r.readFully(it) }.decodeToString()
                    if (type == "mvhd") {
                        val v1 = r.read() == 1
                        r.skipBytes(if (v1) 19 else 11)
                        val scale = r.readInt()
                        return@use (if (v1) r.readLong() else r.readInt().toLong() and 0xffffffffL) * 1000 / scale
                    }
                    if (size < 8) break
                    pos += if (type == "moov") 8 else size
                }
                0L
            }
        }.getOrDefault(0L)
    }
}
