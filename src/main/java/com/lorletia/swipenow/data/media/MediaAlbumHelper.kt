/*
 * Moves a MediaStore image or video into another folder by rewriting its RELATIVE_PATH column,
 * with every step running on the IO dispatcher. An album target is first resolved to a folder by
 * relativePathForBucket. normalize then turns it into the "Top/Sub/" form, and moveToRelativePath
 * compares that with the item's current path before updating. A refused update becomes
 * NeedsConsent. Once the user grants access, the AfterConsent variants run the same move again.
 * Every read goes through queryColumn.
 */
package com.lorletia.swipenow.data.media

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.activity.result.IntentSenderRequest

import com.lorletia.swipenow.domain.PhotoItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts an item into an album by moving its file: MediaStore RELATIVE_PATH is updated, and when the
 * update is refused (the app does not own the file) a write request is returned for the user.
 */
object MediaAlbumHelper {

    /**
     * Returned by moveToRelativePath and moveToAlbum; the AfterConsent variants fold it into a
     * Boolean, counting Success and AlreadyThere as true.
     */
    sealed class MoveResult {
        data object Success : MoveResult()
        /**
         * The item's current RELATIVE_PATH already equals the normalized target, ignoring case, so
         * nothing was written.
         */
        data object AlreadyThere : MoveResult()
        /**
         * Caller launches this, then calls moveToRelativePathAfterConsent or moveToAlbumAfterConsent.
         */
        data class NeedsConsent(val request: IntentSenderRequest) : MoveResult()
        /**
         * The update matched no rows, threw something other than SecurityException, or no write
         * request could be built.
         */
        data object Failed : MoveResult()
    }

    /** Where an item taken out of an album goes when its original folder is unknown. */
    fun defaultLibraryRelativePath(): String = "${Environment.DIRECTORY_DCIM}/Camera/"

    /**
     * Reads the BUCKET_ID of one item from the images or videos table, or null when the row is
     * missing or the query fails.
     */
    suspend fun queryBucketId(context: Context, mediaId: Long): String? = withContext(Dispatchers.IO) {
        // Video ids carry the scanner's flag bit, which MediaStore does not know.
        val raw = mediaId and MediaStoreScanner.VIDEO_ID_FLAG.inv()
        val base = if (MediaStoreScanner.isVideoMediaId(mediaId)) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        queryColumn(context, ContentUris.withAppendedId(base, raw), MediaStore.MediaColumns.BUCKET_ID)
    }

    /**
     * "folder:Pictures/Trips" gives "Pictures/Trips/"; a MediaStore bucket gives the folder of one
     * of its items, and a bucket with no items falls back to Pictures/<title>/.
     */
    suspend fun relativePathForBucket(context: Context, bucketId: String, title: String): String =
        withContext(Dispatchers.IO) {
            // A "folder:" id names the path itself, so no query runs and the title is ignored.
            if (bucketId.startsWith("folder:")) return@withContext "${bucketId.removePrefix("folder:")}/"
            // Images are tried before videos; the first item found in the bucket supplies its
            // folder.
            listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .firstNotNullOfOrNull { uri ->
                    queryColumn(
                        context, uri, MediaStore.MediaColumns.RELATIVE_PATH,
                        "${MediaStore.MediaColumns.BUCKET_ID} = ?", arrayOf(bucketId),
                    )
                } ?: "${Environment.DIRECTORY_PICTURES}/$title/"
        }

    /** The item's current folder, or null when it already sits in [albumPath]. */
    suspend fun resolveOriginalRelativePath(context: Context, photo: PhotoItem, albumPath: String): String? =
        withContext(Dispatchers.IO) {
            // The stored path is compared, case ignored, with the normalized album folder; null
            // also comes back when the current path cannot be read.
            currentRelativePath(context, photo)?.takeUnless { it.equals(normalize(albumPath), ignoreCase = true) }
        }

    suspend fun isInBucket(context: Context, photo: PhotoItem, bucketId: String): Boolean =
        withContext(Dispatchers.IO) {
            // True when MediaStore reports the same bucket, or, for a "folder:" id, when the
            // item's path equals that folder; the empty title is never used on that branch.
            queryBucketId(context, photo.mediaId) == bucketId ||
                (bucketId.startsWith("folder:") &&
                    currentRelativePath(context, photo)
                        .equals(relativePathForBucket(context, bucketId, ""), ignoreCase = true))
        }

    suspend fun moveToAlbum(context: Context, photo: PhotoItem, title: String, bucketId: String): MoveResult =
        moveToRelativePath(context, photo, relativePathForBucket(context, bucketId, title))

    suspend fun moveToAlbumAfterConsent(context: Context, photo: PhotoItem, title: String, bucketId: String): Boolean =
        moveToRelativePathAfterConsent(context, photo, relativePathForBucket(context, bucketId, title))

    /** [relativePath] is a folder such as "DCIM/Camera/"; a bare album title goes under Pictures. */
    suspend fun moveToRelativePath(context: Context, photo: PhotoItem, relativePath: String): MoveResult =
        withContext(Dispatchers.IO) {
            val uri = MediaFavoriteHelper.mediaUri(photo)
            val target = normalize(relativePath)
            // A null current path never equals the target, so the update is still tried.
            if (currentRelativePath(context, photo).equals(target, ignoreCase = true)) {
                return@withContext MoveResult.AlreadyThere
            }
            // SecurityException must be caught before Exception, since the first matching catch
            // wins.
            try {
                if (updatePath(context, uri, target)) MoveResult.Success else MoveResult.Failed
            } catch (e: SecurityException) {
                // Refused: the user has to grant write access first.
                writeRequest(context, uri)?.let { MoveResult.NeedsConsent(it) } ?: MoveResult.Failed
            } catch (e: Exception) {
                MoveResult.Failed
            }
        }

    /**
     * Meant for after the consent request returns: it reruns the whole move, so a second refusal
     * or any failure yields false.
     */
    suspend fun moveToRelativePathAfterConsent(context: Context, photo: PhotoItem, relativePath: String): Boolean =
        when (moveToRelativePath(context, photo, relativePath)) {
            MoveResult.Success, MoveResult.AlreadyThere -> true
            else -> false
        }

    /** A path with a "/" ("Download/", "Pictures/Trips") is a folder as it stands. */
    private fun normalize(path: String): String {
        // Example: " /Pictures/Trips/ " trims to "/Pictures/Trips/", contains a slash and becomes
        // "Pictures/Trips/"; a bare "Trips" has no slash and ends up as "Pictures/Trips/" too.
        val trimmed = path.trim()
        val folder = trimmed.trim('/')
        return if ('/' in trimmed) "$folder/" else "${Environment.DIRECTORY_PICTURES}/$folder/"
    }

    private fun currentRelativePath(context: Context, photo: PhotoItem): String? =
        queryColumn(context, MediaFavoriteHelper.mediaUri(photo), MediaStore.MediaColumns.RELATIVE_PATH)

    private fun updatePath(context: Context, uri: Uri, relativePath: String): Boolean {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath) }
        return context.contentResolver.update(uri, values, null, null) > 0
    }

    private fun writeRequest(context: Context, uri: Uri): IntentSenderRequest? {
        // createWriteRequest exists from Android 11 (R); below that a refusal cannot be turned
        // into a request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            val intent = MediaStore.createWriteRequest(context.contentResolver, listOf(uri))
            IntentSenderRequest.Builder(intent.intentSender).build()
        }.getOrNull()
    }

    /**
     * Returns the first row's value of one column; a null cursor, no rows or any thrown error
     * gives null.
     */
    private fun queryColumn(
        context: Context,
        uri: Uri,
        column: String,
        selection: String? = null,
        args: Array<String>? = null,
    ): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(column), selection, args, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
}
