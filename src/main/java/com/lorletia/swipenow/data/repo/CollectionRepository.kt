/*
 * Keeps the app's album table in step with the device's photo library, and records which album
 * each photo was moved into. syncFromMediaStore merges MediaStore buckets and top-level
 * Pictures/DCIM folders with the stored rows. It carries pin, order, tag and local-created flags
 * across by bucket id or, failing that, by trimmed lowercase title, then repoints photo relations
 * at the matching MediaStore buckets. Membership changes physically move the file through
 * MediaAlbumHelper and store the resulting bucket id together with the photo's first relative
 * path, so that clearing can move it back. When a move needs user consent, the caller receives the
 * request and later calls the matching AfterConsent method.
 */
package com.lorletia.swipenow.data.repo

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.lorletia.swipenow.data.db.CollectionDao
import com.lorletia.swipenow.data.db.CollectionEntity
import com.lorletia.swipenow.data.db.PhotoDao
import com.lorletia.swipenow.data.db.PhotoRelationDao
import com.lorletia.swipenow.data.db.PhotoRelationEntity
import com.lorletia.swipenow.data.media.MediaAlbumHelper
import com.lorletia.swipenow.domain.PhotoItem
import com.lorletia.swipenow.user.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * context is used for content resolver queries and file moves; userManager holds the persistent
 * flag that marks the first collection sync as done.
 */
class CollectionRepository(
    internal val context: Context,
    internal val dao: CollectionDao,
    internal val relationDao: PhotoRelationDao,
    private val photoDao: PhotoDao,
    private val userManager: UserManager,
) {
    /**
     * The returned Int is the result of photoDao.deleteInternalAlbumPlaceholders(), the final
     * step; table writes happen before relations are migrated.
     */
    suspend fun syncFromMediaStore(): Int = withContext(Dispatchers.IO) {
        val scanned = queryBuckets()
        val existing = dao.all()
        val existingByBucketId = existing.associateBy { it.bucketId }
        // On duplicate titles associateBy keeps the last row, so a title match picks one of them,
        // not all.
        val existingByTitle = existingByBucketId.values.associateBy { it.title.trim().lowercase() }
        val firstSyncCollections = userManager.firstSyncCollections
        // Stored rows count as a completed first sync. The local copy read above still governs
        // this run, and bootstrap below also requires an empty table.
        if (!firstSyncCollections && existingByBucketId.isNotEmpty()) {
            userManager.firstSyncCollections = true
        }
        // Default pins are seeded only when the flag is unset and no album rows exist yet.
        val shouldBootstrap = !firstSyncCollections && existingByBucketId.isEmpty()
        val seedBucketIds =
            if (shouldBootstrap) {
                // The first two scanned albums whose titles are not system names become seed pins.
                // Scan order is MediaStore buckets first, then extra folders.
                scanned
                    .asSequence()
                    .filter { isUserAlbumTitle(it.title) }
                    .take(2)
                    .map { it.bucketId }
                    .toList()
            } else {
                emptyList()
            }
        // Maps each seed bucket id to its position, 0 or 1.
        val seedRank = seedBucketIds.withIndex().associate { it.value to it.index }

        val merged =
            scanned.map { fresh ->
                val bucketExisting = existingByBucketId[fresh.bucketId]
                val titleExisting = existingByTitle[fresh.title.trim().lowercase()]
                val shouldSeedPin = shouldBootstrap && seedRank.containsKey(fresh.bucketId)
                // Priority for each field is: same bucket id, then same title, then seed defaults.
                // Example: a seed at rank 1 with no stored match gets isPin true and sortedTime 2.
                // A title match lends its sortedTime only when it is above 0. It lends
                // isLocalCreated only when the fresh row is itself a folder id.
                fresh.copy(
                    // Fall back to the album with the same title when the MediaStore bucket_id changed.
                    isPin = bucketExisting?.isPin ?: titleExisting?.isPin ?: shouldSeedPin,
                    sortedTime = bucketExisting?.sortedTime
                        ?: titleExisting?.takeIf { it.sortedTime > 0L }?.sortedTime
                        ?: if (shouldSeedPin) {
                            val rank = seedRank[fresh.bucketId] ?: 0
                            // Seed pins keep the order in which they were found.
                            rank + 1L
                        } else {
                            0L
                        },
                    tag = bucketExisting?.tag ?: titleExisting?.tag,
                    isLocalCreated = bucketExisting?.isLocalCreated
                        ?: (titleExisting?.isLocalCreated == true && fresh.bucketId.startsWith("folder:")),
                )
            }
        val mergedBucketIds = merged.map { it.bucketId }.toHashSet()
        // Only MediaStore-backed titles can shadow a stored folder row.
        val scannedTitleKeys = merged.filterNot { it.bucketId.startsWith("folder:") }
            .map { it.title.trim().lowercase() }
            .toHashSet()
        // Old rows missing from the scan survive only if they were created in the app and no
        // MediaStore bucket now carries their title.
        val preserved =
            existingByBucketId.values.filter { old ->
                if (old.bucketId in mergedBucketIds) return@filter false
                // When the same title already comes from MediaStore, that MediaStore bucket is
                // authoritative — drop the duplicate folder row so we don't create two albums.
                if (old.bucketId.startsWith("folder:") &&
                    old.title.trim().lowercase() in scannedTitleKeys
                ) {
                    return@filter false
                }
                old.isLocalCreated
            }
        dao.upsertAll(merged + preserved)
        val keepIds = (merged + preserved).map { it.bucketId }
        // With nothing to keep, the delete step is skipped, leaving existing rows in place rather
        // than clearing the table.
        if (keepIds.isNotEmpty()) {
            dao.deleteMissing(keepIds)
        }
        // If every scanned title was a system name, the flag stays unset here. A later sync that
        // finds stored rows sets it at the earlier check.
        if (shouldBootstrap && scanned.any { isUserAlbumTitle(it.title) }) {
            userManager.firstSyncCollections = true
        }
        // Runs after the table rewrite, so a folder row just deleted makes dao.get return null.
        // The title is then taken from the id's last path segment.
        migrateRelationsToMediaBuckets(merged)
        photoDao.deleteInternalAlbumPlaceholders()
    }

    /**
     * Repoints each relation whose bucket is a folder id, or is absent from this scan, to the
     * MediaStore album with the same trimmed lowercase title. Relations with no such album are
     * left as they are.
     */
    private suspend fun migrateRelationsToMediaBuckets(albums: List<CollectionEntity>) {
        val mediaByTitle = albums
            .filterNot { it.bucketId.startsWith("folder:") }
            .associateBy { it.title.trim().lowercase() }
        if (mediaByTitle.isEmpty()) return
        relationDao.all().forEach { relation ->
            val bucketId = relation.collectionBucketId
            // A relation already on a scanned MediaStore bucket needs no change.
            if (!bucketId.startsWith("folder:") && albums.any { it.bucketId == bucketId }) return@forEach
            // Prefer the album's stored title; otherwise use the last path segment of the bucket id.
            val oldTitle = dao.get(bucketId)?.title?.trim()?.lowercase()
                ?: bucketId.substringAfterLast('/').trim().lowercase()
            val replacement = mediaByTitle[oldTitle] ?: return@forEach
            if (replacement.bucketId != bucketId) {
                relationDao.upsert(relation.copy(collectionBucketId = replacement.bucketId))
            }
        }
    }

    /**
     * Reads only the stored relation; unlike resolveSelectedBucketId there is no fallback to the
     * file's physical bucket.
     */
    suspend fun relatedBucketId(mediaId: Long): String? = withContext(Dispatchers.IO) {
        relationDao.getForPhoto(mediaId)?.collectionBucketId
    }

    /**
     * Returns the stored relation's bucket first. Otherwise it returns the photo's physical
     * bucket, but only when that bucket matches a known album (stored or extra) by id or title.
     * When no albums are known at all, the physical bucket is returned unchecked.
     */
    suspend fun resolveSelectedBucketId(mediaId: Long, extraAlbums: List<UserAlbum>): String? =
        withContext(Dispatchers.IO) {
            val fromDb = relationDao.getForPhoto(mediaId)?.collectionBucketId
            if (fromDb != null) return@withContext fromDb
            // If a photo has no indexed relation, fall back to the physical bucket id.
            MediaAlbumHelper.queryBucketId(context, mediaId)?.takeIf { actual ->
                val candidates = mutableListOf<String>()
                dao.all().forEach { candidates.add(it.bucketId) }
                extraAlbums.forEach { candidates.add(it.bucketId) }
                candidates.isEmpty() || candidates.any { sameCollection(actual, it) }
            }
        }

    /**
     * Resolves a display title: the stored non-blank title, else for folder ids the text after the
     * last slash (folder:DCIM/Trips gives Trips), else null.
     */
    internal suspend fun collectionTitle(bucketId: String): String? {
        dao.get(bucketId)?.title?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (bucketId.startsWith("folder:")) {
            return bucketId.substringAfterLast('/').trim().takeIf { it.isNotEmpty() }
        }
        return null
    }

    /**
     * Two ids match when equal, or when both resolve to titles equal ignoring case. An unknown
     * non-folder id therefore matches only itself.
     */
    internal suspend fun sameCollection(bucketA: String, bucketB: String): Boolean {
        if (bucketA == bucketB) return true
        val titleA = collectionTitle(bucketA) ?: return false
        val titleB = collectionTitle(bucketB) ?: return false
        return titleA.equals(titleB, ignoreCase = true)
    }

    // The DAO lists pins newest first; they are shown in the order seeds, pin() and reorderPinned()
    // write them (increasing sortedTime), so a dragged order stays as dragged.
    suspend fun pinned(): List<UserAlbum> = withContext(Dispatchers.IO) { dao.pinned().asReversed().map { it.toAlbum() } }
    /**
     * Unpinned albums keep the DAO's order unchanged.
     */
    suspend fun unpinned(): List<UserAlbum> = withContext(Dispatchers.IO) { dao.unpinned().map { it.toAlbum() } }

    /**
     * Appends the album after the highest pinned sortedTime; pins at 2 and 5 give the new pin 6.
     * An unknown bucket id does nothing.
     */
    suspend fun pin(bucketId: String) = withContext(Dispatchers.IO) {
        val album = dao.get(bucketId) ?: return@withContext
        val maxOrder = dao.pinned().maxOfOrNull { it.sortedTime } ?: 0L
        dao.update(album.copy(isPin = true, sortedTime = maxOrder + 1))
    }

    /**
     * sortedTime goes back to 0, so a later pin starts fresh at the end of the list.
     */
    suspend fun unpin(bucketId: String) = withContext(Dispatchers.IO) {
        val album = dao.get(bucketId) ?: return@withContext
        dao.update(album.copy(isPin = false, sortedTime = 0))
    }

    /**
     * Each listed album gets now plus its index, so values rise in list order and exceed seed
     * ranks. Unknown ids are skipped without shifting later indexes. Listed albums become pinned
     * even if they were not. Pins missing from the list keep their older, usually smaller, values.
     */
    suspend fun reorderPinned(orderedIds: List<String>) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        orderedIds.forEachIndexed { idx, id ->
            val album = dao.get(id) ?: return@forEachIndexed
            dao.update(album.copy(isPin = true, sortedTime = now + idx))
        }
    }

    /**
     * A blank tag is stored as null, which clears it.
     */
    suspend fun setTag(bucketId: String, tag: String) = withContext(Dispatchers.IO) {
        val album = dao.get(bucketId) ?: return@withContext
        dao.update(album.copy(tag = tag.takeIf { it.isNotBlank() }))
    }

    /** Albums are a single-select space on swipe: moving here switches the asset to this album only. */
    suspend fun setAlbumMembership(photo: PhotoItem, album: UserAlbum, isAdd: Boolean): AlbumMembershipResult =
        withContext(Dispatchers.IO) {
            if (isAdd) {
                // A photo already related to an album of the same title, ignoring case, counts as
                // done and is not moved.
                val primary = relationDao.getForPhoto(photo.mediaId)
                if (primary != null) {
                    val primaryTitle = collectionTitle(primary.collectionBucketId)
                    if (primaryTitle != null && album.title.equals(primaryTitle, ignoreCase = true)) {
                        return@withContext AlbumMembershipResult.Success
                    }
                }
                // The folder from before the first move is kept, so clearMembership can restore it.
                val originalPath = primary?.originalRelativePath
                    ?: MediaAlbumHelper.resolveOriginalRelativePath(context, photo, album.title)
                // Both Success and AlreadyThere record the relation; consent requests and failures
                // return without touching the database.
                when (val moved = MediaAlbumHelper.moveToRelativePath(context, photo, album.title)) {
                    MediaAlbumHelper.MoveResult.Success,
                    MediaAlbumHelper.MoveResult.AlreadyThere,
                    -> {
                        // The bucket id is read back after the move, falling back to the id the
                        // photo carried before.
                        val actualBucket = MediaAlbumHelper.queryBucketId(context, photo.mediaId)
                            ?: photo.bucketId ?: return@withContext AlbumMembershipResult.Failed
                        relationDao.upsert(
                            PhotoRelationEntity(photo.mediaId, actualBucket, originalPath),
                        )
                        AlbumMembershipResult.Success
                    }
                    is MediaAlbumHelper.MoveResult.NeedsConsent ->
                        AlbumMembershipResult.NeedsConsent(moved.request)
                    MediaAlbumHelper.MoveResult.Failed -> AlbumMembershipResult.Failed
                }
            } else {
                clearMembership(photo)
            }
        }

    /**
     * Second half of a move after the user granted consent. It repeats the add steps without the
     * same-title shortcut, or delegates a removal, and reports the outcome as a Boolean.
     */
    suspend fun applyAlbumMembershipByTitleAfterConsent(
        photo: PhotoItem,
        album: UserAlbum,
        isAdd: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!isAdd) return@withContext applyClearMembershipAfterConsent(photo)
        // The stored original path wins, so a chain of moves still remembers the folder from
        // before the first one.
        val originalPath = relationDao.getForPhoto(photo.mediaId)?.originalRelativePath
            ?: MediaAlbumHelper.resolveOriginalRelativePath(context, photo, album.title)
        if (!MediaAlbumHelper.moveToRelativePathAfterConsent(context, photo, album.title)) return@withContext false
        val actualBucket = MediaAlbumHelper.queryBucketId(context, photo.mediaId) ?: photo.bucketId
            ?: return@withContext false
        relationDao.upsert(PhotoRelationEntity(photo.mediaId, actualBucket, originalPath))
        true
    }

    /**
     * A photo with no relation reports Success without moving. Otherwise it moves the photo to its
     * stored original path, or to the default library path when that is blank. The relation is
     * deleted only once the move went through.
     */
    internal suspend fun clearMembership(photo: PhotoItem): AlbumMembershipResult {
        val previous = relationDao.getForPhoto(photo.mediaId) ?: return AlbumMembershipResult.Success
        val restorePath = previous.originalRelativePath?.takeIf { it.isNotBlank() }
            ?: MediaAlbumHelper.defaultLibraryRelativePath()
        return when (val moved = MediaAlbumHelper.moveToRelativePath(context, photo, restorePath)) {
            MediaAlbumHelper.MoveResult.Success -> {
                relationDao.deleteForPhoto(photo.mediaId)
                AlbumMembershipResult.Success
            }
            // AlreadyThere means the file already sits at the restore path. If that location is
            // still the album's bucket, a second move to the default library path is tried.
            MediaAlbumHelper.MoveResult.AlreadyThere -> {
                if (!MediaAlbumHelper.isInBucket(context, photo, previous.collectionBucketId)) {
                    relationDao.deleteForPhoto(photo.mediaId)
                    return AlbumMembershipResult.Success
                }
                // Still inside the album after restoring: move it to the default library path.
                val photosPath = MediaAlbumHelper.defaultLibraryRelativePath()
                when (val next = MediaAlbumHelper.moveToRelativePath(context, photo, photosPath)) {
                    MediaAlbumHelper.MoveResult.Success -> {
                        relationDao.deleteForPhoto(photo.mediaId)
                        AlbumMembershipResult.Success
                    }
                    MediaAlbumHelper.MoveResult.AlreadyThere -> {
                        relationDao.deleteForPhoto(photo.mediaId)
                        AlbumMembershipResult.Success
                    }
                    is MediaAlbumHelper.MoveResult.NeedsConsent ->
                        AlbumMembershipResult.NeedsConsent(next.request)
                    MediaAlbumHelper.MoveResult.Failed -> AlbumMembershipResult.Failed
                }
            }
            is MediaAlbumHelper.MoveResult.NeedsConsent -> AlbumMembershipResult.NeedsConsent(moved.request)
            MediaAlbumHelper.MoveResult.Failed -> AlbumMembershipResult.Failed
        }
    }

    /**
     * Mirrors clearMembership after consent: restore, check the album bucket, then fall back to
     * the default library path. Any failed move returns false and keeps the relation.
     */
    internal suspend fun applyClearMembershipAfterConsent(photo: PhotoItem): Boolean {
        val previous = relationDao.getForPhoto(photo.mediaId) ?: return true
        val restorePath = previous.originalRelativePath?.takeIf { it.isNotBlank() }
            ?: MediaAlbumHelper.defaultLibraryRelativePath()
        if (!MediaAlbumHelper.moveToRelativePathAfterConsent(context, photo, restorePath)) return false
        if (!MediaAlbumHelper.isInBucket(context, photo, previous.collectionBucketId)) {
            relationDao.deleteForPhoto(photo.mediaId)
            return true
        }
        val photosPath = MediaAlbumHelper.defaultLibraryRelativePath()
        if (!MediaAlbumHelper.moveToRelativePathAfterConsent(context, photo, photosPath)) return false
        relationDao.deleteForPhoto(photo.mediaId)
        return true
    }

    /**
     * Rejects blank titles and titles already stored. It adds a folder-style row under Pictures
     * marked as created in the app, so sync keeps it until a MediaStore bucket with that title
     * replaces it. No directory is created here.
     */
    suspend fun createAlbumRow(title: String): Boolean = withContext(Dispatchers.IO) {
        val trimmed = title.trim()
        if (trimmed.isBlank()) return@withContext false
        if (dao.getByTitle(trimmed) != null) return@withContext false
        dao.upsert(
            CollectionEntity(
                bucketId = folderBucketId(Environment.DIRECTORY_PICTURES, trimmed),
                title = trimmed,
                count = 0,
                isPin = false,
                sortedTime = 0L,
                isLocalCreated = true,
            ),
        )
        true
    }

    /**
     * MediaStore buckets come first; a folder album is added only when no MediaStore bucket has
     * the same trimmed lowercase title.
     */
    private fun queryBuckets(): List<CollectionEntity> {
        val mediaStore = queryMediaStoreBuckets()
        val folderAlbums = queryPublicAlbumFolders()
        val mediaTitles = mediaStore.map { it.title.trim().lowercase() }.toHashSet()
        // MediaStore-backed buckets are authoritative. For synthetic folder-derived buckets, if the
        // same album title already appears in MediaStore, keep the MediaStore row only.
        val folderExtras = folderAlbums.filter { folder ->
            folder.title.trim().lowercase() !in mediaTitles
        }
        return mediaStore + folderExtras
    }

    /**
     * Counts images plus videos per bucket id; a bucket with 3 images and 2 videos gets count 5.
     * The title comes from the first row seen for that id, and a blank name becomes Album.
     */
    private fun queryMediaStoreBuckets(): List<CollectionEntity> {
        val map = linkedMapOf<String, Pair<String, Int>>()

        fun scan(uri: Uri, bucketIdColumn: String, bucketNameColumn: String) {
            context.contentResolver.query(
                uri,
                arrayOf(bucketIdColumn, bucketNameColumn),
                null,
                null,
                null,
            )?.use { cursor ->
                val bucketIdIdx = cursor.getColumnIndex(bucketIdColumn)
                val bucketNameIdx = cursor.getColumnIndex(bucketNameColumn)
                // This return leaves only the local scan function, so a missing column skips that
                // one URI.
                if (bucketIdIdx < 0 || bucketNameIdx < 0) return
                while (cursor.moveToNext()) {
                    val bucketId = cursor.getString(bucketIdIdx) ?: continue
                    val title = cursor.getString(bucketNameIdx).orEmpty().ifBlank { "Album" }
                    val old = map[bucketId]
                    map[bucketId] = (old?.first ?: title) to ((old?.second ?: 0) + 1)
                }
            }
        }

        scan(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        // A failing video query is swallowed, keeping the image results already gathered.
        runCatching {
            scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
        }

        return map.map { (bucketId, tuple) ->
            CollectionEntity(bucketId = bucketId, title = tuple.first, count = tuple.second)
        }
    }

    /**
     * Lists only the direct subfolders of Pictures and DCIM. It skips blank and dot-prefixed names
     * and DCIM's Camera folder. A root that cannot be listed is skipped; a folder that cannot be
     * listed counts 0.
     */
    private fun queryPublicAlbumFolders(): List<CollectionEntity> {
        val roots = listOf(
            Environment.DIRECTORY_PICTURES to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.DIRECTORY_DCIM to Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
        )
        val out = linkedMapOf<String, CollectionEntity>()
        roots.forEach { (rootDir, root) ->
            val children = runCatching { root.listFiles() }.getOrNull() ?: return@forEach
            children.forEach { folder ->
                if (!folder.isDirectory) return@forEach
                val name = folder.name.trim()
                if (name.isBlank() || name.startsWith(".")) return@forEach
                if (name.equals("Camera", ignoreCase = true) && rootDir == Environment.DIRECTORY_DCIM) return@forEach
                val bucketId = folderBucketId(rootDir, name)
                // Only direct files with a known media extension are counted, not nested folders.
                val count = runCatching { folder.listFiles()?.count { file -> file.isFile && isLikelyMediaFile(file.name) } ?: 0 }
                    .getOrDefault(0)
                out[bucketId] = CollectionEntity(
                    bucketId = bucketId,
                    title = name,
                    count = count,
                    isLocalCreated = false,
                )
            }
        }
        return out.values.toList()
    }

    /**
     * Maps a stored row to the UI model, dropping isLocalCreated.
     */
    private fun CollectionEntity.toAlbum() = UserAlbum(bucketId, title, count, isPin, sortedTime, tag)

    companion object {
        // Lowercase English and Chinese names of system folders. A title matching one, after
        // trimming and lowercasing, is never chosen as a seed pin.
        private val SYSTEM_BUCKET_NAMES =
            setOf(
                "camera",
                "screenshots",
                "screenshot",
                "screen recordings",
                "screen recording",
                "download",
                "downloads",
                "movies",
                "videos",
                "pictures",
                "dcim",
                "recent",
                "recents",
                "bluetooth",
                "相机",
                "截屏",
                "截图",
                "屏幕录制",
                "下载",
                "视频",
                "图片",
                "最近项目",
                "最近",
            )

        // Builds the synthetic id for a folder album; ("Pictures", "Trips") gives
        // folder:Pictures/Trips. The folder: prefix is what the rest of the class tests for.
        fun folderBucketId(rootDir: String, albumName: String): String = "folder:$rootDir/$albumName"

        fun isUserAlbumTitle(title: String): Boolean {
            val normalized = title.trim().lowercase()
            return normalized !in SYSTEM_BUCKET_NAMES
        }

        // A case-insensitive extension check, so IMG.JPG counts; the file's contents are not
        // inspected.
        private fun isLikelyMediaFile(name: String): Boolean {
            val lower = name.lowercase()
            return lower.endsWith(".jpg") ||
                lower.endsWith(".jpeg") ||
                lower.endsWith(".png") ||
                lower.endsWith(".webp") ||
                lower.endsWith(".heic") ||
                lower.endsWith(".heif") ||
                lower.endsWith(".gif") ||
                lower.endsWith(".mp4") ||
                lower.endsWith(".mov") ||
                lower.endsWith(".mkv") ||
                lower.endsWith(".webm") ||
                lower.endsWith(".3gp")
        }
    }
}
