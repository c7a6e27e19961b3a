/*
 * Adds a photo to a user album, or clears its membership when isAdd is false. If the stored
 * relation already matches the album's collection, only the stored bucket id is refreshed.
 * Otherwise the file is moved, and on Success or AlreadyThere the relation is saved with the
 * photo's original relative path. Consent requests and failures return without saving anything.
 */
package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.data.db.PhotoRelationEntity
import com.lorletia.swipenow.data.media.MediaAlbumHelper
import com.lorletia.swipenow.domain.PhotoItem

internal suspend fun CollectionRepository.setAlbumMembershipResult(
    isAdd: Boolean,
    photo: PhotoItem,
    album: UserAlbum,
): AlbumMembershipResult {
    if (!isAdd) {
        return clearMembership(photo)
    }
    val existing = relationDao.getForPhoto(photo.mediaId)
    // When sameCollection accepts the stored bucket id, no file move happens, and a differing id
    // is simply rewritten.
    if (existing != null && sameCollection(existing.collectionBucketId, album.bucketId)) {
        if (existing.collectionBucketId != album.bucketId) {
            relationDao.upsert(existing.copy(collectionBucketId = album.bucketId))
        }
        return AlbumMembershipResult.Success
    }

    val targetRelPath = MediaAlbumHelper.relativePathForBucket(context, album.bucketId, album.title)
    // An existing relation keeps its first recorded original path across later moves.
    val originalRelPath = existing?.originalRelativePath
        ?: MediaAlbumHelper.resolveOriginalRelativePath(context, photo, targetRelPath)

    return when (val result = MediaAlbumHelper.moveToAlbum(context, photo, album.title, album.bucketId)) {
        MediaAlbumHelper.MoveResult.Success,
        MediaAlbumHelper.MoveResult.AlreadyThere -> {
            relationDao.upsert(
                PhotoRelationEntity(
                    mediaId = photo.mediaId,
                    collectionBucketId = album.bucketId,
                    originalRelativePath = originalRelPath,
                )
            )
            AlbumMembershipResult.Success
        }
        is MediaAlbumHelper.MoveResult.NeedsConsent -> AlbumMembershipResult.NeedsConsent(result.request)
        MediaAlbumHelper.MoveResult.Failed -> AlbumMembershipResult.Failed
    }
}
