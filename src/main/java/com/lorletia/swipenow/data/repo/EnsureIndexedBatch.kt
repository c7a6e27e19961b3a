package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.data.db.PhotoEntity
import kotlinx.coroutines.yield

/**
 * `ensureIndexed` 범위 적재를 페이지 단위로 커밋 — 커밋마다 [catchUpUpserts] 누적 후 진행률 emit.
 * `upsertPreservingMarks` 로 기존 표시를 유지한 채 저장.
 */
internal class EnsureIndexedBatch(
    private val repository: PhotoRepository,
) {
    var catchUpUpserts = 0
        private set

    suspend operator fun invoke(batch: List<PhotoEntity>) {
        repository.upsertPreservingMarks(batch)
        catchUpUpserts += batch.size
        // Progress is the table's total row count after this commit, not the number of rows added
        // by this batch.
        repository._scanProgress.value = repository.dao.count()
        // Yields between pages so other coroutines run and cancellation is noticed before the next
        // page.
        yield()
    }
}
