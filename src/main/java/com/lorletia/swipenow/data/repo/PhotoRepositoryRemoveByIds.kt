package com.lorletia.swipenow.data.repo

suspend fun removeByIdsAndNotify(ids: List<Long>, repository: PhotoRepository) {
    // Empty input returns early, so neither the delete nor the change notification runs.
    if (ids.isEmpty()) return
    repository.dao.deleteByIds(ids)
    repository.notifyAlbumMarksChanged()
}
