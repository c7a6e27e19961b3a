package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.domain.PhotoItem

/**
 * 세션 종료 시 deleted=true 가 아닌 항목 전부를 isFinished=true 로 마감하고
 * deleted 표시는 비운다. 항목마다 개별 저장.
 */
internal class FinalizeKept(
    private val albumPhotos: List<PhotoItem>,
    private val repository: PhotoRepository,
) {
    suspend operator fun invoke() {
        // Both unmarked (null) and deleted=false items are finalized as finished.
        val toComplete = albumPhotos.filter { it.deleted != true }
        // Stored in seconds, matching the other timestamps.
        val now = System.currentTimeMillis() / 1000
        toComplete.forEach { item ->
            repository.dao.get(item.mediaId)?.let { entity ->
                repository.dao.update(
                    entity.copy(deleted = null, markTime = null, isFinished = true, finishedTime = now)
                )
            }
        }
        // Notifies even when no matching rows were found in the database.
        if (toComplete.isNotEmpty()) {
            repository.notifyAlbumMarksChanged()
        }
    }
}
