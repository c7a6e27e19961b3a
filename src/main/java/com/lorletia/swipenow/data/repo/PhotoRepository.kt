/*
 * Keeps a Room index of the device's MediaStore images and videos in step with the gallery, and
 * serves album views and swipe marks from that index. Permission checks gate every MediaStore
 * read. ensureIndexed runs a full month-by-month scan plus a catch-up stream and then prunes
 * unseen rows, while reconcileWithMediaStore and the prune and upsert helpers do cheaper partial
 * syncs. Scanned rows are written through upsertPreservingMarks so the user's swipe state survives
 * rescans. Change signals are StateFlows holding a millisecond timestamp: libraryChanged for
 * MediaStore or permission changes, and albumMarksChanged after marks, finishes or removals.
 */
package com.lorletia.swipenow.data.repo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import com.lorletia.swipenow.data.db.PhotoDao
import com.lorletia.swipenow.data.db.PhotoEntity
import com.lorletia.swipenow.data.media.MediaStoreScanner
import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.PhotoItem
import com.lorletia.swipenow.domain.RandomQueryKind
import com.lorletia.swipenow.domain.SortType
import com.lorletia.swipenow.domain.toItem
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PhotoRepository(
    private val context: Context,
    internal val dao: PhotoDao,
    private val scanner: MediaStoreScanner,
) {
    companion object {
        private const val SCAN_LOG_TAG = "SwipeNowScan"
        /** Oldest year reached by the month-by-month scan, which runs from newest to oldest. */
        private const val MIN_SCAN_YEAR = 1995

        /** Largest MediaStore/DB gap filled incrementally; larger gaps wait for a full scan. */
        private const val MAX_FAST_UPSERT_MISSING = 2000
    }
    /**
     * Non-null while observing; it also serves as the guard that makes startObservingMedia return
     * early on repeat calls.
     */
    private var mediaObserver: ContentObserver? = null

    /**
     * Set true at the start of ensureIndexed's scan and back to false in its finally block, so it
     * clears even when the scan throws or is cancelled.
     */
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /** Number of photos indexed in current scan session (monotonic). */
    internal val _scanProgress = MutableStateFlow(0)
    val scanProgress: StateFlow<Int> = _scanProgress.asStateFlow()

    /**
     * Holds the time in milliseconds of the last MediaStore change or permission grant; a
     * StateFlow drops equal values, so two signals in the same millisecond emit once.
     */
    private val _libraryChanged = MutableStateFlow(0L)
    val libraryChanged: StateFlow<Long> = _libraryChanged.asStateFlow()

    /**
     * Uses the same timestamp pattern and is bumped by notifyAlbumMarksChanged.
     */
    private val _albumMarksChanged = MutableStateFlow(0L)
    val albumMarksChanged: StateFlow<Long> = _albumMarksChanged.asStateFlow()

    /**
     * On Android 13 and later both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO must be granted; on
     * older versions all three checks reduce to READ_EXTERNAL_STORAGE, so one grant covers images
     * and videos.
     */
    fun hasPhotoPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        hasImagesPermission() && hasVideosPermission()
    } else {
        hasLegacyStoragePermission()
    }

    /** Android 13+: check images only. */
    fun hasImagesPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ==
            PackageManager.PERMISSION_GRANTED
    } else {
        hasLegacyStoragePermission()
    }

    /** Android 13+: check videos. */
    fun hasVideosPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) ==
            PackageManager.PERMISSION_GRANTED
    } else {
        hasLegacyStoragePermission()
    }

    private fun hasLegacyStoragePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Counts indexed rows only; compare it with accessibleMediaStoreCount to see how far the index
     * lags behind the gallery.
     */
    suspend fun indexedCount(): Int = withContext(Dispatchers.IO) { dao.count() }

    /** Live MediaStore count using only granted types (images / videos / both). */
    suspend fun accessibleMediaStoreCount(): Int = withContext(Dispatchers.IO) {
        // Returns 0 unless full photo permission holds; each type is then counted only when its
        // own permission is granted.
        if (!hasPhotoPermission()) return@withContext 0
        val images = if (hasImagesPermission()) scanner.countImages() else 0
        val videos = if (hasVideosPermission()) scanner.countVideos() else 0
        images + videos
    }

    /**
     * Remove Room rows whose [mediaId] is no longer in MediaStore (e.g. user deleted outside the app).
     */
    suspend fun pruneDeletedFromMediaStore(): Int = withContext(Dispatchers.IO) {
        if (!hasPhotoPermission()) return@withContext 0
        // Checks every indexed id against MediaStore in one call; ids that come back absent are
        // the rows removed.
        val allIds = dao.allIds()
        if (allIds.isEmpty()) return@withContext 0
        val existing = scanner.filterExistingMediaIds(allIds)
        val toRemove = allIds.filter { it !in existing }
        if (toRemove.isEmpty()) return@withContext 0
        // Deletes in chunks of 500 ids, so for example 1,234 stale ids become calls of 500, 500
        // and 234.
        toRemove.chunked(500).forEach { chunk -> dao.deleteByIds(chunk) }
        Log.i(SCAN_LOG_TAG, "pruneDeleted: removed ${toRemove.size} (db was ahead of MediaStore)")
        toRemove.size
    }

    /**
     * Drop indexed rows from the last 7 days whose [mediaId] no longer exists in MediaStore.
     */
    suspend fun pruneRecentsDeletedFromMediaStore(): Int = withContext(Dispatchers.IO) {
        if (!hasPhotoPermission()) return@withContext 0
        // Cutoff in seconds since the epoch: 7 * 24 * 60 * 60 = 604,800 seconds before now.
        val sevenDaysAgo = System.currentTimeMillis() / 1000L - 7 * 24 * 60 * 60L
        // Only rows returned for the last seven days are checked, which keeps the MediaStore
        // lookup smaller than in pruneDeletedFromMediaStore.
        val recentIds = dao.queryRecents(sevenDaysAgo).map { it.mediaId }
        if (recentIds.isEmpty()) return@withContext 0
        val existing = scanner.filterExistingMediaIds(recentIds)
        val toRemove = recentIds.filter { it !in existing }
        if (toRemove.isEmpty()) return@withContext 0
        toRemove.chunked(500).forEach { chunk -> dao.deleteByIds(chunk) }
        Log.i(SCAN_LOG_TAG, "pruneRecents: removed ${toRemove.size}")
        toRemove.size
    }

    /**
     * When DB count is lower than MediaStore (e.g. partial scan), load the newest ids and
     * upsert only the missing ones.
     */
    suspend fun upsertMissingFromMediaStore(): Int = withContext(Dispatchers.IO) {
        if (!hasPhotoPermission()) return@withContext 0
        val dbCount = dao.count()
        // An empty index is left for ensureIndexed's full scan rather than filled here.
        if (dbCount == 0) return@withContext 0
        val incImages = hasImagesPermission()
        val incVideos = hasVideosPermission()
        val msCount =
            (if (incImages) scanner.countImages() else 0) + (if (incVideos) scanner.countVideos() else 0)
        // The gap counts only types the app may read; for example, 1,100 readable items against
        // 1,000 rows gives a gap of 100.
        val gap = msCount - dbCount
        if (gap <= 0) return@withContext 0
        // Gaps above 2,000 return 0 without writing anything and leave the work to a full scan.
        if (gap > MAX_FAST_UPSERT_MISSING) {
            Log.i(SCAN_LOG_TAG, "upsertMissing: gap=$gap > $MAX_FAST_UPSERT_MISSING, defer to full scan")
            return@withContext 0
        }
        val haveIds = dao.allIds().toHashSet()
        // Asks for 64 ids beyond the gap as slack, capped at 2,000. A gap of 100 requests the 164
        // newest ids, and a gap of 1,990 requests 2,000. Missing items older than that window are
        // not found here.
        val limit = (gap + 64).coerceAtMost(MAX_FAST_UPSERT_MISSING)
        val newestIds = scanner.newestMediaIds(incImages, incVideos, limit)
        // Only ids absent from Room are loaded, so existing rows are not rewritten.
        val missingIds = newestIds.filter { it !in haveIds }
        if (missingIds.isEmpty()) return@withContext 0
        // The returned count is the number of entities actually loaded, which can be lower than
        // the number of missing ids.
        val entities = scanner.loadEntitiesByMediaIds(missingIds, System.currentTimeMillis())
        upsertPreservingMarks(entities)
        Log.i(SCAN_LOG_TAG, "upsertMissing: upserted ${entities.size} of ${missingIds.size} candidates")
        entities.size
    }

    /**
     * Cheap sync: drop rows missing from MediaStore, then add only newest missing ids when DB is
     * lower than MediaStore.
     */
    suspend fun reconcileWithMediaStore(): Pair<Int, Int> = withContext(Dispatchers.IO) {
        if (!hasPhotoPermission()) return@withContext 0 to 0
        // Placeholder rows are cleared first, so they are not checked against MediaStore and do
        // not add to dao.count() below.
        val removedPlaceholders = dao.deleteInternalAlbumPlaceholders()
        if (removedPlaceholders > 0) {
            Log.i(SCAN_LOG_TAG, "reconcile: removed $removedPlaceholders internal album placeholders")
        }
        val allIds = dao.allIds()
        if (allIds.isEmpty()) return@withContext 0 to 0
        val existing = scanner.filterExistingMediaIds(allIds)
        val toRemove = allIds.filter { it !in existing }
        var pruned = toRemove.size
        if (toRemove.isNotEmpty()) {
            toRemove.chunked(500).forEach { chunk -> dao.deleteByIds(chunk) }
            Log.i(SCAN_LOG_TAG, "reconcile: pruned ${toRemove.size}")
        }
        val incImages = hasImagesPermission()
        val incVideos = hasVideosPermission()
        val msCount =
            (if (incImages) scanner.countImages() else 0) + (if (incVideos) scanner.countVideos() else 0)
        // The gap is measured after pruning, so rows just removed widen it. For example, 1,000
        // rows with 30 pruned against 1,050 readable items gives a gap of 80.
        val gap = msCount - dao.count()
        // Returns (pruned, upserted); the pruned count is reported even when the upsert step is
        // skipped.
        if (gap <= 0) return@withContext pruned to 0
        if (gap > MAX_FAST_UPSERT_MISSING) {
            Log.i(SCAN_LOG_TAG, "reconcile: gap=$gap > $MAX_FAST_UPSERT_MISSING, defer upsert to full scan")
            return@withContext pruned to 0
        }
        // Ids are read again after pruning so haveIds matches the current table.
        val haveIds = dao.allIds().toHashSet()
        val limit = (gap + 64).coerceAtMost(MAX_FAST_UPSERT_MISSING)
        val newestIds = scanner.newestMediaIds(incImages, incVideos, limit)
        val missingIds = newestIds.filter { it !in haveIds }
        if (missingIds.isEmpty()) return@withContext pruned to 0
        val entities = scanner.loadEntitiesByMediaIds(missingIds, System.currentTimeMillis())
        upsertPreservingMarks(entities)
        Log.i(SCAN_LOG_TAG, "reconcile: upserted ${entities.size} of ${missingIds.size} candidates")
        pruned to entities.size
    }

    /**
     * Every mark, finish and removal path below calls this, so collectors of albumMarksChanged
     * receive a new timestamp.
     */
    internal fun notifyAlbumMarksChanged() {
        _albumMarksChanged.value = System.currentTimeMillis()
    }

    /**
     * Bumps libraryChanged, the same flow the media observer drives, so a permission grant is
     * signalled the same way as a MediaStore change.
     */
    fun notifyPermissionGranted() {
        _libraryChanged.value = System.currentTimeMillis()
    }

    fun startObservingMedia() {
        if (mediaObserver != null) return
        // The main-looper Handler makes onChange run on the main thread, where it only writes a
        // StateFlow value.
        val handler = Handler(Looper.getMainLooper())
        // One observer is registered on both the images and video URIs with descendants included,
        // so a change under either URI fires it.
        mediaObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                _libraryChanged.value = System.currentTimeMillis()
            }
        }.also { obs ->
            runCatching {
                // Registration errors are caught by runCatching. mediaObserver is still assigned
                // in that case, so later startObservingMedia calls return early until
                // stopObservingMedia clears it.
                context.contentResolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    obs,
                )
                context.contentResolver.registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    true,
                    obs,
                )
            }
        }
    }

    fun stopObservingMedia() {
        // One unregister call removes the observer from both URIs it was registered on.
        mediaObserver?.let { obs ->
            runCatching { context.contentResolver.unregisterContentObserver(obs) }
        }
        // Clearing the field lets startObservingMedia register again.
        mediaObserver = null
    }

    /**
     * Without force, this runs only when the index is empty. The optional callback receives (year,
     * month, rows in that month's batch, running total) after each non-empty month, then once more
     * with (0, 0, 0, final row count) when the scan ends.
     */
    suspend fun ensureIndexed(
        force: Boolean = false,
        onMonthIndexed: (suspend (year: Int, month: Int, monthCount: Int, totalIndexed: Int) -> Unit)? = null,
    ): Unit = withContext(Dispatchers.IO) {
        if (!hasPhotoPermission()) return@withContext
        if (!force && dao.count() > 0) return@withContext
        _isScanning.value = true
        try {
        val scanImages = hasImagesPermission()
        val scanVideos = hasVideosPermission()
        // Both MediaStore totals are counted for the log regardless of permission; toIndex keeps
        // only the readable types.
        val msImages = scanner.countImages()
        val msVideos = scanner.countVideos()
        val toIndex =
            (if (scanImages) msImages else 0) + (if (scanVideos) msVideos else 0)
        // scanStart is the stamp passed to the scanner for this scan. The catch-up filter and the
        // prune below compare stored scan times against it, so it is taken before any row is
        // written.
        val scanStart = System.currentTimeMillis()
        // Starts at midnight on the first day of the current month, so stepping back one month at
        // a time lands on the first day of each earlier month.
        val cal = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        var monthPassUpserts = 0
        // Walks from newest to oldest until the year drops below MIN_SCAN_YEAR. From a March
        // start, for example, it visits March, February, January, then December of the previous
        // year.
        while (cal.get(Calendar.YEAR) >= MIN_SCAN_YEAR) {
            val year = cal.get(Calendar.YEAR)
            // Calendar months are zero-based, so 1 is added to give 1..12 for the scanner and the
            // callback.
            val month = cal.get(Calendar.MONTH) + 1
            val monthBatch = scanner.scanMonth(year, month, scanImages, scanVideos, scanStart)
            if (monthBatch.isNotEmpty()) {
                upsertPreservingMarks(monthBatch)
                monthPassUpserts += monthBatch.size
                // Progress is the running sum of month batches, so it only grows during the month
                // pass; the catch-up stream below does not update it.
                _scanProgress.value = monthPassUpserts
                onMonthIndexed?.invoke(year, month, monthBatch.size, monthPassUpserts)
            }
            cal.add(Calendar.MONTH, -1)
            // Yielding between months lets the scan be cancelled and lets other coroutines run.
            yield()
        }
        // Catch rows the month pass did not reach.
        val commitBatch = EnsureIndexedBatch(this@PhotoRepository)
        scanner.streamAll(scanImages, scanVideos, scanStart) { batch ->
            // Rows the month pass already stamped are skipped; stored rows it did not reach get this
            // scan's stamp here, so the prune below keeps them and their marks.
            val fresh = batch.filter { (dao.get(it.mediaId)?.scanTime ?: 0L) < scanStart }
            if (fresh.isNotEmpty()) commitBatch(fresh)
        }
        // Prune rows not seen in this scan, only for the media types that could be read.
        if (scanImages && scanVideos) {
            dao.deleteOlderThanScan(scanStart)
        } else if (scanImages) {
            dao.deleteOlderThanScanNonVideos(scanStart)
        } else if (scanVideos) {
            dao.deleteOlderThanScanVideos(scanStart)
        }
        // indexedTotal also goes to the final callback; the other counts here feed only the log
        // line.
        val indexedTotal = dao.count()
        val monthGroupSum = dao.sumMonthGroupCounts()
        val monthGroupCount = dao.monthGroupCount()
        // Type codes 0 (photo) and 2 (screenshot) are summed as images and 1 is counted as video,
        // the same codes loadRandom uses.
        val roomImages = dao.countByType(0) + dao.countByType(2)
        val roomVideos = dao.countByType(1)
        Log.i(
            SCAN_LOG_TAG,
            "full scan done: " +
                "galleryMediaStore(images=$msImages, videos=$msVideos, sum=${msImages + msVideos}), " +
                "scannedWithPerm(imagesPerm=$scanImages, videosPerm=$scanVideos, accessible=$toIndex), " +
                "db(indexedTotal=$indexedTotal, images=$roomImages, videos=$roomVideos, " +
                "monthGroupCount=$monthGroupCount, monthSum=$monthGroupSum), " +
                "monthPassUpserts=$monthPassUpserts, catchUpUpserts=${commitBatch.catchUpUpserts}",
        )
        // The zero year and month mark the end-of-scan call. Per-month calls always carry a year
        // of at least MIN_SCAN_YEAR, so callers can tell the two apart.
        onMonthIndexed?.invoke(0, 0, 0, indexedTotal)
        } finally {
            _isScanning.value = false
        }
    }

    /** Upsert without resetting swipe marks for ids we already have in Room. */
    internal suspend fun upsertPreservingMarks(batch: List<PhotoEntity>) {
        if (batch.isEmpty()) return
        // Works in chunks of 800. For each chunk, the stored marks are read by id, and any scanned
        // entity whose id already exists takes deleted, markTime, isFinished and finishedTime from
        // the stored row; new ids keep the scanner's values.
        batch.chunked(800).forEach { chunk ->
            val existing = dao.swipeMarksForIds(chunk.map { it.mediaId })
                .associateBy { it.mediaId }
            val merged = chunk.map { p ->
                val old = existing[p.mediaId]
                if (old != null) {
                    p.copy(
                        deleted = old.deleted,
                        markTime = old.markTime,
                        isFinished = old.isFinished,
                        finishedTime = old.finishedTime,
                    )
                } else {
                    p
                }
            }
            // All other fields come from the fresh scan, so metadata is updated while the user's
            // marks stay.
            dao.upsertAll(merged)
        }
    }

    suspend fun loadHomeAlbums(
        sort: SortType,
        page: Int,
        pageSize: Int,
        recentsTitle: String,
        randomTitle: String,
        todayTitle: String,
        monthTitle: (Int, Int) -> String,
    ): List<Album> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Album>()

        // Page 0 carries three extra albums (recents, random, today) ahead of the months.
        val isSpecialPage = page == 0

        // On page 0, prepend the special albums.
        if (page == 0) {
            // Seven days before now in seconds (7 * 24 * 3600 = 604,800), the same window
            // loadAlbum uses for RECENTS.
            val recentsSec = System.currentTimeMillis() / 1000L - 7L * 24L * 3600L
            val recents = dao.queryRecents(recentsSec).map { it.toItem() }
            // Use row count (if a stats row exists); fall back to the item list otherwise.
            // Decide with stats: if the list is empty but every counted row is finished, report the album as fully finished;
            // otherwise count only items already marked as deleted.
            val stats = dao.queryRecentsStats(recentsSec)
            val total = stats?.count ?: recents.size
            val finishedCount = stats?.finished ?: 0
            // Suppose queryRecents returns nothing but stats report 12 rows, all 12 finished; the
            // album then shows 12 for total, marked and finished. When items are present, the
            // total is the list size and marked counts items whose deleted is non-null, whether
            // true or false.
            val looksAllFinished = recents.isEmpty() && total > 0 && finishedCount >= total
            val effectiveCount = if (looksAllFinished) total else recents.size
            val effectiveMarked = if (looksAllFinished) total else recents.count { it.deleted != null }
            val effectiveFinished = if (looksAllFinished) total else 0
            // Key 1 is the value loadAlbum always uses for RECENTS.
            out += Album(
                type = AlbumType.RECENTS,
                title = recentsTitle,
                photos = recents,
                key = 1L,
                totalCount = effectiveCount,
                markedTotal = effectiveMarked,
                finishedTotal = effectiveFinished
            )

            // The random album is added without items or counts.
            out += Album(AlbumType.RANDOM, randomTitle, emptyList(), key = 2L)

            val cal = Calendar.getInstance()
            val y = cal.get(Calendar.YEAR)
            val m = cal.get(Calendar.MONTH) + 1
            val d = cal.get(Calendar.DAY_OF_MONTH)
            // Today's year, month and day are passed to queryOnThisDay; loadAlbum's TODAY branch
            // builds the same arguments for key 3.
            val onThis = dao.queryOnThisDay(y, m, d).map { it.toItem() }
            out += Album(AlbumType.TODAY, todayTitle, onThis, key = 3L)
        }

        // The first page has three special albums (recents, random, today), so the monthly portion needs to account for that.
        val extraCount = if (isSpecialPage) 3 else 0
        // Page 0 fills pageSize - 3 month slots and later pages fill pageSize. With pageSize 20,
        // page 0 takes limit 17 at offset 0, page 1 starts at offset 20 - 3 = 17 and page 2 at 37,
        // so pages follow on without overlap.
        val monthLimit = pageSize - extraCount
        val monthOffset = ((page * pageSize) - (if (page > 0) 3 else 0)).coerceAtLeast(0)
        val monthRows = when (sort) {
            // One row beyond the limit is requested so that skipping the current month below can
            // still fill the page.
            SortType.LATEST -> dao.queryMonthGroupsDesc(monthLimit + 1, monthOffset)
            SortType.OLDEST -> dao.queryMonthGroupsAsc(monthLimit + 1, monthOffset)
            SortType.MOST -> dao.queryMonthGroupsMost(monthLimit + 1, monthOffset)
            SortType.FEWEST -> dao.queryMonthGroupsFewest(monthLimit + 1, monthOffset)
        }

        val now = Calendar.getInstance()
        val nowY = now.get(Calendar.YEAR)
        val nowM = now.get(Calendar.MONTH) + 1

        var added = 0
        for (row in monthRows) {
            // Skip the current month.
            if (row.year == nowY && row.month == nowM) continue
            // Checked after the current-month skip, so the extra row is used only when a row was
            // skipped.
            if (added >= monthLimit) break
            val cover = dao.queryMonthCover(row.year, row.month)?.toItem()
            val stats = dao.queryMonthStats(row.year, row.month)
            // The key is year * 100 + month (year 2010, month 7 gives 201007), which loadAlbum
            // splits back with / 100 and % 100. Counts come from queryMonthStats; without stats,
            // the group row's count is used with zero marked and finished.
            out += Album(
                type = AlbumType.MONTH,
                title = monthTitle(row.year, row.month),
                photos = listOfNotNull(cover),
                key = row.year.toLong() * 100L + row.month.toLong(),
                coverUri = cover?.uri,
                totalCount = stats?.count ?: row.count,
                markedTotal = stats?.marked ?: 0,
                finishedTotal = stats?.finished ?: 0
            )
            added++
        }
        out
    }

    /**
     * Flags for which random picker kinds are offered, filled by randomPickerAvailability.
     */
    data class RandomPickerAvailability(
        val anything: Boolean,
        val screenshots: Boolean,
        val photos: Boolean,
        val videos: Boolean,
    )


    suspend fun loadRandom(limit: Int = 20): Album = withContext(Dispatchers.IO) {
        /**
         * Samples from every unmarked id. loadAlbum uses this overload for RANDOM and replaces the
         * fixed title afterwards.
         */
        Album(AlbumType.RANDOM, "Random", sampleRandomPhotos(dao.queryUnmarkedIds(), limit), 2)
    }

    suspend fun loadRandom(kind: RandomQueryKind, limit: Int = 20): Album =
        withContext(Dispatchers.IO) {
            // Media type codes: 0 = photo, 1 = video, 2 = screenshot
            val unmarkedIds = when (kind) {
                // Each kind only chooses the id pool; sampling is the same for all four.
                RandomQueryKind.ANYTHING -> dao.queryUnmarkedIds()
                RandomQueryKind.SCREENSHOTS -> dao.queryUnmarkedIdsByType(2)
                RandomQueryKind.PHOTOS -> dao.queryUnmarkedIdsByType(0)
                RandomQueryKind.VIDEOS -> dao.queryUnmarkedIdsByType(1)
            }
            val photos = sampleRandomPhotos(
                ids = unmarkedIds,
                limit = limit
            )
            Album(type = AlbumType.RANDOM, title = "Random", photos = photos, key = 2L)
        }

    /**
     * Shuffles all candidate ids and keeps the first limit of them, then fetches those rows in one
     * getByIds call and returns them in sample order. Ids with no row are dropped, so the result
     * can be shorter than limit. Empty ids or a limit of 0 or less give an empty list.
     */
    internal suspend fun sampleRandomPhotos(ids: List<Long>, limit: Int): List<PhotoItem> {
        if (ids.isEmpty() || limit <= 0) return emptyList()
        val sample = ids.shuffled().take(limit)
        return dao.getByIds(sample)
            .associateBy { it.mediaId }
            .let { byId -> sample.mapNotNull { id -> byId[id]?.toItem() } }
    }

    /** Which Random picker types have at least one unmarked photo. */
    suspend fun randomPickerAvailability(): RandomPickerAvailability = withContext(Dispatchers.IO) {
        // Each flag is a separate count query, using the same type codes as loadRandom.
        RandomPickerAvailability(
            anything = dao.countRandomUnmarked() > 0,
            screenshots = dao.countRandomUnmarkedByType(2) > 0,
            photos = dao.countRandomUnmarkedByType(0) > 0,
            videos = dao.countRandomUnmarkedByType(1) > 0,
        )
    }

    /** type/key 별 앨범 조회. */
    suspend fun loadAlbum(type: AlbumType, key: Long, title: String): Album =
        withContext(Dispatchers.IO) {
            // Each branch turns the album key back into query arguments; the keys are those built
            // in loadHomeAlbums and loadOnThisDayForDate.
            val entities: List<PhotoEntity> = when (type) {
                AlbumType.RECENTS -> {
                    // 최근 7일(초 단위)
                    val cutoff = System.currentTimeMillis() / 1000L - 604800L
                    dao.queryRecents(cutoff)
                }
                AlbumType.TODAY -> {
                    // key 3 은 오늘 날짜, 그 외는 yyyyMMdd 형식
                    val today = Calendar.getInstance()
                    // Key 3 means the current day; any other key is read as year * 10000 + month *
                    // 100 + day. key % 10000 keeps month * 100 + day, for example 703, from which
                    // / 100 gives 7 and % 100 gives 3.
                    val (year, month, day) = if (key == 3L) {
                        Triple(
                            today.get(Calendar.YEAR),
                            today.get(Calendar.MONTH) + 1,
                            today.get(Calendar.DAY_OF_MONTH),
                        )
                    } else {
                        Triple((key / 10000L).toInt(), (key % 10000L / 100L).toInt(), (key % 100L).toInt())
                    }
                    dao.queryOnThisDay(year, month, day)
                }
                AlbumType.MONTH -> {
                    // key 는 yyyyMM 형식
                    val year = (key / 100L).toInt()
                    val month = (key % 100L).toInt()
                    dao.queryMonth(year, month)
                }
                // RANDOM returns directly with a fresh default sample of 20, and the key passed in
                // is not used.
                AlbumType.RANDOM -> return@withContext loadRandom().copy(title = title)
            }
            // RECENTS is always keyed 1, whatever key is passed in; other types keep the given
            // key.
            Album(
                type = type,
                title = title,
                photos = entities.map { it.toItem() },
                key = if (type == AlbumType.RECENTS) 1L else key,
            )
        }

    suspend fun markSwipe(mediaId: Long, keep: Boolean) = withContext(Dispatchers.IO) {
        // Ids with no row are ignored, and no notification is sent for them.
        val p = dao.get(mediaId) ?: return@withContext
        val now = System.currentTimeMillis() / 1000
        // keep=true stores deleted=false and keep=false stores true, with markTime in seconds
        // since the epoch; any earlier finish state is cleared.
        dao.update(p.copy(deleted = !keep, markTime = now, isFinished = null, finishedTime = null))
        notifyAlbumMarksChanged()
    }

    suspend fun resetFinished(ids: List<Long>): Unit = withContext(Dispatchers.IO) {
        var didChange = false
        ids.forEach { id ->
            val existing = dao.get(id)
            if (existing == null) return@forEach
            // Rows that are neither finished nor carry a finish time are skipped, so they are not
            // rewritten and do not trigger a notification.
            if (existing.isFinished != true && existing.finishedTime == null) return@forEach
            dao.update(
                existing.copy(
                    isFinished = null,
                    finishedTime = null
                )
            )
            didChange = true
        }
        if (didChange) {
            notifyAlbumMarksChanged()
        }
    }

    suspend fun undoMark(mediaId: Long) = withContext(Dispatchers.IO) {
        val p = dao.get(mediaId) ?: return@withContext
        // Clears only the swipe mark; isFinished and finishedTime stay as they are.
        dao.update(p.copy(deleted = null, markTime = null))
        notifyAlbumMarksChanged()
    }

    /**
     * Mark kept items of the album as finished. Deleted photos are dropped via [removeByIds].
     *
     * 세션 종료 시 deleted=true 가 아닌 항목 전부를 isFinished=true 로 마감하고
     * deleted 표시는 비운다. 항목마다 개별 저장.
     */
    suspend fun finalizeKept(albumPhotos: List<PhotoItem>): Unit = withContext(Dispatchers.IO) {
        // Both unmarked (null) and deleted=false items are finalized as finished.
        val toComplete = albumPhotos.filter { it.deleted != true }
        val now = System.currentTimeMillis() / 1000
        // Rows are updated one at a time, and items with no row are skipped. The notification
        // fires whenever the filtered list is non-empty, even if no row was found.
        toComplete.forEach { item ->
            dao.get(item.mediaId)?.let { entity ->
                dao.update(
                    entity.copy(deleted = null, markTime = null, isFinished = true, finishedTime = now)
                )
            }
        }
        if (toComplete.isNotEmpty()) {
            notifyAlbumMarksChanged()
        }
    }

    /** Drop rows for [ids] once they are deleted from MediaStore. */
    suspend fun removeByIds(ids: List<Long>): Unit = withContext(Dispatchers.IO) {
        // An empty list returns without touching the database or notifying.
        if (ids.isEmpty()) return@withContext
        dao.deleteByIds(ids)
        notifyAlbumMarksChanged()
    }

    /**
     * @deprecated Use [finalizeKept] + MediaStore delete from UI.
     *
     * 세션 종료 시 마감 + 삭제 대상 URI 수집.
     *  - deleted=true 항목은 URI 만 수집.
     *  - deleted=true 가 아닌 항목은 finalizeKept 로 isFinished=true 로 마감.
     *  - kept 개수는 deleted=false 로 표시된 항목만 센다.
     */
    @Deprecated("Use finalizeKept + MediaStore delete from UI")
    suspend fun finalizeSession(albumPhotos: List<PhotoItem>): FinalizeResult =
        withContext(Dispatchers.IO) {
            // Items with deleted=null fall in neither list, so they are not counted, but finalizeKept
            // still marks them finished.
            val deletedDone = albumPhotos.filter { it.deleted == true }
            val kept = albumPhotos.filter { it.deleted == false }
            // finalizeKept receives the whole list and drops deleted=true items itself, so deleted
            // items keep their marks here.
            finalizeKept(albumPhotos)
            // Returns the URIs and count of the deleted=true items, plus the kept count.
            FinalizeResult(deletedDone.map { it.uri }, deletedDone.size, kept.size)
        }

    suspend fun daysWithMemories(year: Int, month: Int): Set<Int> = withContext(Dispatchers.IO) {
        dao.daysWithMemories(year, month).toSet()
    }

    suspend fun memoryLaneDayStatus(year: Int, month: Int): MemoryLaneMonthStatus =
        withContext(Dispatchers.IO) {
            // Finished days are intersected with days that have memories, so a finished day
            // without memories is left out of the second set.
            val withMemories = dao.daysWithMemories(year, month).toSet()
            val finished = dao.daysFinishedOnThisDay(year, month).toSet()
            MemoryLaneMonthStatus(
                withMemories,
                finished.intersect(withMemories),
            )
        }

    suspend fun countByMonthDay(month: Int, day: Int): Int = withContext(Dispatchers.IO) {
        dao.countByMonthDay(month, day)
    }

    suspend fun countByYearMonth(year: Int, month: Int): Int = withContext(Dispatchers.IO) {
        dao.countByYearMonth(year, month)
    }

    suspend fun loadOnThisDayForDate(
        year: Int,
        month: Int,
        day: Int,
        title: String,
    ): Album = withContext(Dispatchers.IO) {
        val items = dao.queryOnThisDay(year, month, day).map { it.toItem() }
        // The key is year * 10000 + month * 100 + day, computed in Long; loadAlbum's TODAY branch
        // decodes this form for any key other than 3.
        val key = year * 10000L + month * 100L + day
        Album(type = AlbumType.TODAY, title = title, photos = items, key = key)
    }


}
