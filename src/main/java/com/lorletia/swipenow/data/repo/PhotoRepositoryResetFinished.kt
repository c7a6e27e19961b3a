package com.lorletia.swipenow.data.repo

suspend fun resetFinished(ids: List<Long>, repository: PhotoRepository) {
    var didChange = false
    ids.forEach { id ->
        val existing = repository.dao.get(id)
        if (existing == null) return@forEach
        // Rows already cleared are skipped and do not count as a change; missing ids are skipped
        // too.
        if (existing.isFinished != true && existing.finishedTime == null) return@forEach
        repository.dao.update(
            existing.copy(
                isFinished = null,
                finishedTime = null
            )
        )
        didChange = true
    }
    // Notifies once after the loop, and only if some row was reset.
    if (didChange) {
        repository.notifyAlbumMarksChanged()
    }
}
