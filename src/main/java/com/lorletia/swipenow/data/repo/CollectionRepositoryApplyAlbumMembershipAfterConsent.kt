/*
 * Moves a photo into a user album and, only when the move succeeds, upserts a relation row holding
 * the album bucketId and the photo's pre-move relative path; removals go to
 * applyClearMembershipAfterConsent instead.
 */
package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.data.db.PhotoRelationEntity
import com.lorletia.swipenow.data.media.MediaAlbumHelper
import com.lorletia.swipenow.domain.PhotoItem

/** 사진을 앨범으로 옮기고 원래 경로를 관계 테이블에 기록한다. 추가가 아니면 소속 해제를 수행한다. */
suspend fun CollectionRepository.applyAlbumMembershipAfterConsent(
    photo: PhotoItem,
    album: UserAlbum,
    isAdd: Boolean,
): Boolean {
    if (!isAdd) return applyClearMembershipAfterConsent(photo)
        val existing = relationDao.getForPhoto(photo.mediaId)
        val albumPath = MediaAlbumHelper.relativePathForBucket(context, album.bucketId, album.title)
        // An existing relation's path wins, so after repeated moves it still points at the photo's
        // first location, not the previous album.
        val originalPath = existing?.originalRelativePath
            ?: MediaAlbumHelper.resolveOriginalRelativePath(context, photo, albumPath)
        val moved = MediaAlbumHelper.moveToAlbumAfterConsent(
            context, photo, album.title, album.bucketId,
        )
        if (!moved) return false
        relationDao.upsert(
            PhotoRelationEntity(
                photo.mediaId,
                album.bucketId,
                originalPath,
            ),
        )
        return true
}
