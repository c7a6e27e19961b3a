package com.lorletia.swipenow.data.repo

/**
 * [mediaId]에 기록된 컬렉션 bucketId를 [pinned] 중에서 찾는다.
 * 같은 bucketId가 없으면 그 컬렉션과 같은 제목(대소문자 무시)을 가진 고정 앨범의 bucketId를 돌려준다.
 * 찾지 못하면 null.
 */
suspend fun CollectionRepository.resolveSelectedBucketId(
    pinned: List<UserAlbum>,
    mediaId: Long,
): String? {
    if (pinned.isEmpty()) return null
    val relation = relationDao.getForPhoto(mediaId) ?: return null
    val collectionBucketId = relation.collectionBucketId ?: return null
    if (pinned.any { it.bucketId == collectionBucketId }) return collectionBucketId
    // Stored bucket isn't pinned, so match a pinned album by the collection's title.
    val title = collectionTitle(collectionBucketId) ?: return null
    return pinned.firstOrNull { it.title.equals(title, ignoreCase = true) }?.bucketId
}
