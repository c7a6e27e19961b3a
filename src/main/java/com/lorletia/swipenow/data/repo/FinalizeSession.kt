package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.domain.PhotoItem

/**
 * 세션 종료 시 마감 + 삭제 대상 URI 수집.
 *  - deleted=true 항목은 URI 만 수집.
 *  - deleted=true 가 아닌 항목은 finalizeKept 로 isFinished=true 로 마감.
 *  - kept 개수는 deleted=false 로 표시된 항목만 센다.
 */
internal class FinalizeSession(
    private val albumPhotos: List<PhotoItem>,
    private val repository: PhotoRepository,
) {
    suspend operator fun invoke(): FinalizeResult {
        // Items with deleted=null fall in neither list, so they are not counted, but finalizeKept
        // still marks them finished.
        val deletedDone = albumPhotos.filter { it.deleted == true }
        val kept = albumPhotos.filter { it.deleted == false }
        repository.finalizeKept(albumPhotos)
        return FinalizeResult(deletedDone.map { it.uri }, deletedDone.size, kept.size)
    }
}
