/*
 * Reads image and video rows from Android MediaStore through the ContentResolver and turns them
 * into PhotoEntity records, counts, or ID sets. Image and video IDs share one Long space: a
 * video's _id gets VIDEO_ID_FLAG set, and methods taking such IDs split them by that bit, clear
 * it, and query the matching collection. The entity paths (by IDs, by month, full stream) all
 * request the same projection, resolve column indexes once per cursor through ColumnIndexes, and
 * convert each row with readEntity, which picks a capture time from DATE_TAKEN, then EXIF, then
 * DATE_ADDED. Counting and ID-listing queries request only _ID. The scanner keeps no state between
 * calls besides the Context.
 */
package com.lorletia.swipenow.data.media

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.lorletia.swipenow.data.db.PhotoEntity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only scanMonth and streamAll switch to Dispatchers.IO; every other public method runs its
 * queries on the caller's thread.
 */
class MediaStoreScanner(
    private val context: Context,
) {

    /**
     * Each flag adds a separate count query, so the sum can shift if media changes between the
     * two; with both flags false it returns 0.
     */
    fun countMediaStore(includeImages: Boolean, includeVideos: Boolean): Int {
        var n = 0
        if (includeImages) n += countUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (includeVideos) n += countUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        return n
    }

    fun countImages(): Int = countUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

    fun countVideos(): Int = countUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

    /** Opaque IDs of all media (video IDs carry [VIDEO_ID_FLAG]). */
    fun allMediaIds(includeImages: Boolean, includeVideos: Boolean): Set<Long> {
        // LinkedHashSet keeps cursor order, images first and then videos, and the flag bit keeps a
        // video distinct from an image that has the same raw _id.
        val out = LinkedHashSet<Long>(512)
        if (includeImages) collectIds(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, out)
        if (includeVideos) collectIds(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, out)
        return out
    }

    /**
     * No selection is passed, so every row of the collection is visited; a null cursor adds
     * nothing to out.
     */
    private fun collectIds(
        collection: Uri,
        isVideo: Boolean,
        out: MutableSet<Long>,
    ) {
        context.contentResolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID),
            null,
            null,
            null,
        )?.use { c ->
            val idIx = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            while (c.moveToNext()) {
                val raw = c.getLong(idIx)
                // For example, a video with raw _id 17 becomes 17 or 2^62 = 4611686018427387921,
                // while image 17 stays 17.
                out.add(if (isVideo) raw or VIDEO_ID_FLAG else raw)
            }
        }
    }

    /** Subset of [candidates] still present in MediaStore (queried in chunks). */
    fun filterExistingMediaIds(candidates: Collection<Long>): Set<Long> {
        // Video IDs are found again with the flag re-applied, so the returned set uses the same
        // encoded form as the candidates.
        if (candidates.isEmpty()) return emptySet()
        val imageRaw = ArrayList<Long>(candidates.size)
        val videoRaw = ArrayList<Long>()
        candidates.forEach { id ->
            if (isVideoMediaId(id)) {
                // Clearing the flag recovers the raw _id, e.g. 4611686018427387921 becomes 17
                // before it is bound into the video query.
                videoRaw.add(id and VIDEO_ID_FLAG.inv())
            } else {
                imageRaw.add(id)
            }
        }
        val out = HashSet<Long>(candidates.size)
        if (imageRaw.isNotEmpty()) {
            out += existingRawIds(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageRaw)
        }
        if (videoRaw.isNotEmpty()) {
            out += existingRawIds(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoRaw)
                .map { it or VIDEO_ID_FLAG }
        }
        return out
    }

    /**
     * IDs are bound as string selection args in chunks of ID_QUERY_CHUNK, so 1000 IDs run three
     * queries of 400, 400 and 200 placeholders; it returns raw IDs without any flag.
     */
    private fun existingRawIds(collection: Uri, rawIds: List<Long>): Set<Long> {
        if (rawIds.isEmpty()) return emptySet()
        val found = HashSet<Long>(rawIds.size)
        rawIds.chunked(ID_QUERY_CHUNK).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            val selection = "${MediaStore.MediaColumns._ID} IN ($placeholders)"
            val args = chunk.map { it.toString() }.toTypedArray()
            context.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                selection,
                args,
                null,
            )?.use { c ->
                val idIx = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                while (c.moveToNext()) {
                    found.add(c.getLong(idIx))
                }
            }
        }
        return found
    }

    /** Newest N opaque IDs by DATE_ADDED (images + videos merged). */
    fun newestMediaIds(
        includeImages: Boolean,
        includeVideos: Boolean,
        limit: Int,
    ): List<Long> {
        // Each collection contributes at most limit pairs, already newest first, and the merged
        // list is re-sorted and cut. With limit 3, images added at 50, 40, 30 and videos at 45, 35
        // give image 50, video 45, image 40. The sort is stable, so ties keep images ahead of
        // videos.
        if (limit <= 0) return emptyList()
        val pairs = ArrayList<Pair<Long, Long>>(limit) // dateAdded desc sort key, id
        if (includeImages) collectNewestPairs(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, limit, pairs)
        if (includeVideos) collectNewestPairs(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, limit, pairs)
        return pairs.sortedByDescending { it.first }
            .asSequence()
            .take(limit)
            .map { it.second }
            .toList()
    }

    private fun collectNewestPairs(
        collection: Uri,
        isVideo: Boolean,
        limit: Int,
        into: MutableList<Pair<Long, Long>>,
    ) {
        context.contentResolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_ADDED),
            null,
            null,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { c ->
            val idIx = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val addedIx = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            var n = 0
            // The counter caps rows per collection, since no more than limit can survive the final
            // cut anyway.
            while (c.moveToNext() && n < limit) {
                val raw = c.getLong(idIx)
                val added = c.getLong(addedIx)
                val id = if (isVideo) raw or VIDEO_ID_FLAG else raw
                into.add(added to id)
                n++
            }
        }
    }

    /** Load entities for specific IDs. */
    fun loadEntitiesByMediaIds(
        mediaIds: Collection<Long>,
        scanGen: Long,
    ): List<PhotoEntity> {
        // Results list images before videos rather than following input order, and IDs no longer
        // in MediaStore or rejected by readEntity are simply absent, so the list can be shorter
        // than mediaIds.
        if (mediaIds.isEmpty()) return emptyList()
        val imageRaw = ArrayList<Long>(mediaIds.size)
        val videoRaw = ArrayList<Long>()
        mediaIds.forEach { id ->
            if (isVideoMediaId(id)) {
                videoRaw.add(id and VIDEO_ID_FLAG.inv())
            } else {
                imageRaw.add(id)
            }
        }
        val out = ArrayList<PhotoEntity>(mediaIds.size)
        if (imageRaw.isNotEmpty()) {
            out.addAll(queryByRawIds(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageRaw, scanGen))
        }
        if (videoRaw.isNotEmpty()) {
            out.addAll(queryByRawIds(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoRaw, scanGen))
        }
        return out
    }

    /**
     * Uses the same chunked IN query as existingRawIds but with the full projection; one Calendar
     * serves every row of every chunk.
     */
    private fun queryByRawIds(
        collection: Uri,
        isVideo: Boolean,
        rawIds: List<Long>,
        scanGen: Long,
    ): List<PhotoEntity> {
        if (rawIds.isEmpty()) return emptyList()
        val entities = ArrayList<PhotoEntity>(rawIds.size)
        val localCal = Calendar.getInstance()
        rawIds.chunked(ID_QUERY_CHUNK).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            val selection = "${MediaStore.MediaColumns._ID} IN ($placeholders)"
            val args = chunk.map { it.toString() }.toTypedArray()
            context.contentResolver.query(
                collection,
                projection(isVideo),
                selection,
                args,
                null,
            )?.use { c ->
                val cols = ColumnIndexes(c, isVideo)
                while (c.moveToNext()) {
                    readEntity(c, cols, collection, isVideo, scanGen, localCal)?.let(entities::add)
                }
            }
        }
        return entities
    }

    /**
     * Returns the cursor's row count, or 0 when the provider returns a null cursor.
     */
    private fun countUri(collection: Uri): Int =
        context.contentResolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID),
            null,
            null,
            null,
        )?.use { it.count } ?: 0

    /**
     * Loads images and videos whose capture/add time falls within [year]-[month] (1-12).
     * Month boundaries use local calendar time; date_taken is matched both in milliseconds and
     * seconds, and date_added is matched as well.
     */
    suspend fun scanMonth(
        year: Int,
        month: Int,
        includeImages: Boolean,
        includeVideos: Boolean,
        scanGen: Long,
    ): List<PhotoEntity> = withContext(Dispatchers.IO) {
        val startMs = monthStartMs(year, month)
        // For month 12 this passes 13, giving month index 12, which the lenient default Calendar
        // carries into January of the following year.
        val endMs = monthStartMs(year, month + 1)
        // Second-based bounds are needed because DATE_ADDED is stored in seconds and DATE_TAKEN
        // may be too; integer division truncates toward zero.
        val startSec = startMs / 1000L
        val endSec = endMs / 1000L
        // Images come first, then videos, each block ordered by DATE_ADDED descending within
        // itself.
        buildList {
            if (includeImages) {
                addAll(
                    queryRange(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        isVideo = false,
                        startMs,
                        endMs,
                        startSec,
                        endSec,
                        scanGen,
                    ),
                )
            }
            if (includeVideos) {
                addAll(
                    queryRange(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        isVideo = true,
                        startMs,
                        endMs,
                        startSec,
                        endSec,
                        scanGen,
                    ),
                )
            }
        }
    }

    /** Full-library scan delivered to [onBatch] in batches of [batchSize]. */
    suspend fun streamAll(
        includeImages: Boolean,
        includeVideos: Boolean,
        scanGen: Long,
        batchSize: Int = 800,
        onBatch: suspend (List<PhotoEntity>) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Images are streamed completely before any video batch, and onBatch runs in the IO
        // context, suspending the scan until it returns.
        if (includeImages) {
            streamCollection(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                isVideo = false,
                scanGen = scanGen,
                batchSize = batchSize,
                onBatch = onBatch,
            )
        }
        if (includeVideos) {
            streamCollection(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                isVideo = true,
                scanGen = scanGen,
                batchSize = batchSize,
                onBatch = onBatch,
            )
        }
    }

    /**
     * Rows come in ascending _ID order; rows that readEntity rejects do not count toward a batch,
     * and a final partial batch is delivered after the cursor ends.
     */
    private suspend fun streamCollection(
        collection: Uri,
        isVideo: Boolean,
        scanGen: Long,
        batchSize: Int,
        onBatch: suspend (List<PhotoEntity>) -> Unit,
    ) {
        val sortOrder = "${MediaStore.MediaColumns._ID} ASC"
        val localCal = Calendar.getInstance()
        context.contentResolver.query(
            collection,
            projection(isVideo),
            null,
            null,
            sortOrder,
        )?.use { c ->
            val cols = ColumnIndexes(c, isVideo)
            val buffer = ArrayList<PhotoEntity>(batchSize)
            while (c.moveToNext()) {
                readEntity(c, cols, collection, isVideo, scanGen, localCal)?.let(buffer::add)
                if (buffer.size >= batchSize) {
                    // A copy is passed because buffer is cleared and refilled right after the
                    // callback returns.
                    onBatch(buffer.toList())
                    buffer.clear()
                }
            }
            if (buffer.isNotEmpty()) onBatch(buffer.toList())
        }
    }

    /**
     * Built in the device's default time zone; clear() drops the current time's fields so only the
     * values set below count, and month 1-12 becomes the 0-based Calendar month.
     */
    private fun monthStartMs(year: Int, month: Int): Long {
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month - 1)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Columns omitted here get index -1 in ColumnIndexes, which readEntity treats as absent.
     */
    private fun projection(isVideo: Boolean): Array<String> {
        val base = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_ID,
        )
        if (isVideo) {
            base.add(MediaStore.Video.VideoColumns.DURATION)
        }
        // DURATION is added only for videos. The path and bucket name columns are added only for
        // images on Q and later, where screenshot detection uses them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isVideo) {
            base.add(MediaStore.MediaColumns.RELATIVE_PATH)
            base.add(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
        }
        return base.toTypedArray()
    }

    private fun queryRange(
        collection: Uri,
        isVideo: Boolean,
        startMs: Long,
        endMs: Long,
        startSec: Long,
        endSec: Long,
        scanGen: Long,
    ): List<PhotoEntity> {
        // A row matches if DATE_TAKEN falls in the range in milliseconds, DATE_TAKEN falls in it
        // in seconds, or DATE_ADDED falls in it in seconds. An item added this month but taken
        // earlier is returned too, and its entity's year and month come from the resolved capture
        // time, so they may differ from the requested month.
        val selection = buildString {
            append("(\n")
            append("  (${MediaStore.MediaColumns.DATE_TAKEN} >= ? AND ${MediaStore.MediaColumns.DATE_TAKEN} < ?)\n")
            append("  OR (${MediaStore.MediaColumns.DATE_TAKEN} >= ? AND ${MediaStore.MediaColumns.DATE_TAKEN} < ?)\n")
            append("  OR (${MediaStore.MediaColumns.DATE_ADDED} >= ? AND ${MediaStore.MediaColumns.DATE_ADDED} < ?)\n")
            append(")")
        }
        // The order must match the placeholders above: the millisecond pair for the first range,
        // then the second pair repeated for the other two.
        val args = arrayOf(
            startMs.toString(),
            endMs.toString(),
            startSec.toString(),
            endSec.toString(),
            startSec.toString(),
            endSec.toString(),
        )
        val entities = ArrayList<PhotoEntity>(256)
        val localCal = Calendar.getInstance()
        context.contentResolver.query(
            collection,
            projection(isVideo),
            selection,
            args,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { c ->
            val cols = ColumnIndexes(c, isVideo)
            while (c.moveToNext()) {
                readEntity(c, cols, collection, isVideo, scanGen, localCal)?.let(entities::add)
            }
        }
        return entities
    }

    /**
     * _ID and DATE_ADDED are required and throw if missing; every other index is -1 when absent.
     * duration is forced to -1 for images, and path and bucket are -1 for videos and before Q
     * because the projection leaves them out.
     */
    private class ColumnIndexes(c: Cursor, isVideo: Boolean) {
        val id = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        val taken = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
        val added = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
        val modified = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
        val name = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
        val size = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
        val mime = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
        val duration = if (isVideo) c.getColumnIndex(MediaStore.Video.VideoColumns.DURATION) else -1
        val path = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
        val bucket = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
        val bucketId = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
    }

    private fun readEntity(
        c: Cursor,
        cols: ColumnIndexes,
        collection: Uri,
        isVideo: Boolean,
        scanGen: Long,
        localCal: Calendar,
    ): PhotoEntity? {
        // Placeholder files are dropped before any other column is read, so they never reach any
        // result list.
        val displayName = if (cols.name >= 0) c.getString(cols.name) else null
        if (isInternalAlbumPlaceholder(displayName)) return null

        val rawId = c.getLong(cols.id)
        val uri = ContentUris.withAppendedId(collection, rawId)
        // A null or missing DATE_TAKEN becomes 0, which fails the validity check and moves
        // resolution on to EXIF or DATE_ADDED.
        val takenRaw = if (cols.taken >= 0 && !c.isNull(cols.taken)) c.getLong(cols.taken) else 0L
        val addedRaw = c.getLong(cols.added)
        val captureMs = resolveCaptureEpochMs(uri, isVideo, takenRaw, addedRaw)
        val captureSec = captureMs / 1000L
        // When DATE_MODIFIED is absent it falls back to the capture time, so updateTime is
        // never 0.
        val modifiedSec = if (cols.modified >= 0 && !c.isNull(cols.modified)) {
            normalizeEpochMs(c.getLong(cols.modified)) / 1000L
        } else {
            captureSec
        }
        // The shared Calendar is overwritten per row to derive local year, month and day from the
        // capture time.
        localCal.timeInMillis = captureMs

        val path = if (cols.path >= 0) c.getString(cols.path) else null
        val bucket = if (cols.bucket >= 0) c.getString(cols.bucket) else null
        // Matching is case-insensitive on path, bucket name or display name; before Q the first
        // two columns are absent for images, so only the display name can match.
        val isScreenshot = if (isVideo) {
            false
        } else {
            path?.contains("Screenshot", ignoreCase = true) == true ||
                bucket?.contains("Screenshot", ignoreCase = true) == true ||
                displayName?.contains("Screenshot", ignoreCase = true) == true
        }
        // 0 = image, 1 = video, 2 = screenshot
        val mediaType = when {
            isVideo -> 1
            isScreenshot -> 2
            else -> 0
        }
        // Same encoding as collectIds, so entity IDs line up with allMediaIds and newestMediaIds.
        val mediaId = if (isVideo) rawId or VIDEO_ID_FLAG else rawId
        return PhotoEntity(
            mediaId = mediaId,
            uriString = uri.toString(),
            createTime = captureSec,
            updateTime = modifiedSec,
            year = localCal.get(Calendar.YEAR),
            month = localCal.get(Calendar.MONTH) + 1,
            day = localCal.get(Calendar.DAY_OF_MONTH),
            type = mediaType,
            scanTime = scanGen,
            fileSize = if (cols.size >= 0) c.getLong(cols.size) else null,
            fileName = displayName,
            durationMs = if (cols.duration >= 0) c.getLong(cols.duration) else null,
            mimeType = if (cols.mime >= 0) c.getString(cols.mime) else null,
            bucketId = if (cols.bucketId >= 0) c.getString(cols.bucketId) else null,
        )
    }

    /**
     * Prefers MediaStore [DATE_TAKEN], then EXIF (images only), then [DATE_ADDED];
     * falls back to the current time when none is valid.
     */
    private fun resolveCaptureEpochMs(
        uri: Uri,
        isVideo: Boolean,
        dateTakenRaw: Long,
        dateAddedRaw: Long,
    ): Long {
        // Example: a DATE_TAKEN of 1_600_000_000 seconds normalizes to 1_600_000_000_000 ms, which
        // passes the threshold and is returned without opening the file.
        val fromTaken = normalizeEpochMs(dateTakenRaw)
        if (fromTaken > MIN_VALID_EPOCH_MS) return fromTaken
        if (!isVideo) {
            // Opening the image for EXIF costs a stream read per image whose DATE_TAKEN is missing
            // or invalid.
            val fromExif = readExifCaptureMs(uri)
            if (fromExif > MIN_VALID_EPOCH_MS) return fromExif
        }
        val fromAdded = normalizeEpochMs(dateAddedRaw)
        if (fromAdded > MIN_VALID_EPOCH_MS) return fromAdded
        // Reached only when all sources fail, so such items are dated at scan time and can differ
        // on each scan.
        return System.currentTimeMillis()
    }

    /**
     * Tries ExifInterface's parsed millisecond getters in order original, digitized, general,
     * taking the first above the threshold; otherwise parses the first present raw tag string in
     * local time. A null stream or any thrown error gives 0, which the caller treats as invalid.
     */
    private fun readExifCaptureMs(uri: Uri): Long {
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val exif = ExifInterface(stream)
                listOfNotNull(
                    exif.dateTimeOriginal,
                    exif.dateTimeDigitized,
                    exif.getDateTime(),
                ).firstOrNull { it > MIN_VALID_EPOCH_MS }
                    ?: parseExifDateLocal(
                        exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                            ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                            ?: exif.getAttribute(ExifInterface.TAG_DATETIME),
                    )
            } ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * Exposes the ID encoding and timestamp helpers without needing a scanner instance.
     */
    companion object {
        /** Video _id namespace bit; stored id = raw MediaStore _id | 2^62 */
        const val VIDEO_ID_FLAG: Long = 1L shl 62

        /**
         * True only when bit 62 is set; raw MediaStore IDs are expected to stay below that bit.
         */
        fun isVideoMediaId(mediaId: Long): Boolean = (mediaId and VIDEO_ID_FLAG) != 0L

        /** Number of IDs bound per `IN (...)` query. */
        private const val ID_QUERY_CHUNK = 400

        /**
         * Values at or below this are treated as not a usable capture time by
         * resolveCaptureEpochMs and readExifCaptureMs.
         */
        private const val MIN_VALID_EPOCH_MS = 1_000_000_000_000L

        /**
         * Normalizes a timestamp given in seconds, milliseconds or microseconds to milliseconds.
         */
        fun normalizeEpochMs(raw: Long): Long =
            when {
                // Thresholds pick the unit by magnitude: 1_600_000_000 (seconds) becomes
                // 1_600_000_000_000; 1_600_000_000_000 (ms) is kept; 1_600_000_000_000_000
                // (microseconds) is divided to 1_600_000_000_000. Zero and negatives become 0.
                raw <= 0L -> 0L
                raw > 10_000_000_000_000L -> raw / 1000L
                raw > 10_000_000_000L -> raw
                else -> raw * 1000L
            }

        /**
         * ThreadLocal gives each thread its own SimpleDateFormat, which is not safe to share; the
         * default time zone is captured when a thread's instance is first created.
         */
        private val exifLocalFormat = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getDefault()
                isLenient = true
            }
        }

        /**
         * Null or blank input and any parse failure both return 0; the string is trimmed first.
         */
        fun parseExifDateLocal(raw: String?): Long {
            if (raw.isNullOrBlank()) return 0L
            return runCatching {
                exifLocalFormat.get()?.parse(raw.trim())?.time ?: 0L
            }.getOrDefault(0L)
        }

        /**
         * Matching is case-insensitive via the lowercased name; null or blank names are never
         * treated as placeholders.
         */
        fun isInternalAlbumPlaceholder(fileName: String?): Boolean {
            if (fileName.isNullOrBlank()) return false
            val lower = fileName.lowercase(Locale.ROOT)
            return lower.contains("swipenow_album_keep") || lower.contains("swipenow_keep")
        }
    }
}
