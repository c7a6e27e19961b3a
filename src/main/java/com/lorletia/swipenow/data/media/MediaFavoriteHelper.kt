/*
 * Reads and writes an item's favorite state by combining a local preference record with the
 * MediaStore IS_FAVORITE column. Reads prefer the local explicit value, then query MediaStore on
 * Android 11 and up, and otherwise report false. Writes first try a direct MediaStore update. When
 * that changes no row or throws, they return a consent request so the caller can ask the user. The
 * caller then calls applyFavoriteAfterConsent on approval or favoriteAfterConsentDenied on
 * refusal. Each successful write is also mirrored into the local record.
 */
package com.lorletia.swipenow.data.media

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.activity.result.IntentSenderRequest

import com.lorletia.swipenow.domain.PhotoItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaFavoriteHelper {

    suspend fun isFavorite(context: Context, photo: PhotoItem): Boolean = withContext(Dispatchers.IO) {
        if (LocalFavoriteStore.hasExplicit(context, photo.mediaId)) {
            return@withContext LocalFavoriteStore.isFavorite(context, photo.mediaId)
        }
        // Below Android 11 there is no MediaStore favorite column to read, so an item with no
        // local record is not a favorite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext false
        runCatching {
            val uri = mediaUri(photo)
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.IS_FAVORITE),
                null,
                null,
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use false
                // A null or empty cursor, a missing column or any thrown error all read as not
                // favorite.
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.IS_FAVORITE)
                if (index < 0) return@use false
                cursor.getInt(index) != 0
            } ?: false
        }.getOrDefault(false)
    }

    suspend fun setFavorite(
        context: Context,
        photo: PhotoItem,
        favorite: Boolean
    ): FavoriteWriteResult = withContext(Dispatchers.IO) {
        val uri = mediaUri(photo)

        // Before Android 11 the state lives only in the local record, so the write always reports
        // success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            LocalFavoriteStore.setFavorite(context, photo.mediaId, favorite)
            return@withContext FavoriteWriteResult.Success
        }

        if (tryUpdateFavorite(context, uri, favorite)) {
            LocalFavoriteStore.setFavorite(context, photo.mediaId, favorite)
            return@withContext FavoriteWriteResult.Success
        }

        // Reaching here means the update changed no row or threw; if the request cannot be built,
        // the result is Failed.
        val request = createWriteRequest(context, uri)
        if (request != null) {
            FavoriteWriteResult.NeedsConsent(request)
        } else {
            FavoriteWriteResult.Failed
        }
    }

    suspend fun applyFavoriteAfterConsent(
        context: Context,
        photo: PhotoItem,
        favorite: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        val updated = tryUpdateFavorite(context, mediaUri(photo), favorite)
        if (updated) LocalFavoriteStore.setFavorite(context, photo.mediaId, favorite)
        updated
    }

    suspend fun favoriteAfterConsentDenied(
        context: Context,
        photo: PhotoItem
    ): Boolean = withContext(Dispatchers.IO) {
        // Dropping the local record makes the returned value come from MediaStore alone, or false
        // below Android 11.
        LocalFavoriteStore.clearExplicit(context, photo.mediaId)
        isFavorite(context, photo)
    }

    private fun tryUpdateFavorite(context: Context, uri: Uri, favorite: Boolean): Boolean {
        return runCatching {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_FAVORITE, if (favorite) 1 else 0)
            }
            // Success means at least one row changed; any thrown exception counts as false.
            context.contentResolver.update(uri, values, null, null) > 0
        }.getOrDefault(false)
    }

    private fun createWriteRequest(context: Context, uri: Uri): IntentSenderRequest? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return runCatching {
            val intent = MediaStore.createWriteRequest(
                context.contentResolver,
                listOf(uri)
            )
            IntentSenderRequest.Builder(intent.intentSender).build()
        }.getOrNull()
    }

    fun mediaUri(photo: PhotoItem): Uri {
        val uri = photo.uri
        // Content URIs under the MediaStore authority, or one starting with it, are used
        // unchanged; others are rebuilt from the media id.
        if (
            uri.scheme == ContentResolver.SCHEME_CONTENT &&
            (
                uri.authority == MediaStore.AUTHORITY ||
                uri.authority?.startsWith(MediaStore.AUTHORITY) == true
            )
        ) {
            return uri
        }
        // Strip the scanner's video flag from the id
        val id = photo.mediaId and MediaStoreScanner.VIDEO_ID_FLAG.inv()
        val base = if (photo.isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // If appending the id fails, the item's own URI is returned instead.
        return runCatching { ContentUris.withAppendedId(base, id) }.getOrDefault(photo.uri)
    }
}
