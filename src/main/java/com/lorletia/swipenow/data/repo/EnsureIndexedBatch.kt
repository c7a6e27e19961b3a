package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.data.db.PhotoEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.yield

/**
 * `ensureIndexed` 범위 적재를 페이지 단위로 커밋 — 커밋마다 [catchUpBatches] 누적 후 진행률 emit.
 * `upsertPreservingMarks` 로 기존 표시를 유지한 채 저장.
 */
internal class EnsureIndexedBatch(
    private val repository: PhotoRepository,
    private val catchUpBatches: Ref.IntRef,
) {
    suspend operator fun invoke(batch: List<PhotoEntity>) {
        repository.upsertPreservingMarks(batch)
        catchUpBatches.element += batch.size
        // Progress is the table's total row count after this commit, not the number of rows added
        // by this batch.
        repository._scanProgress.value = repository.dao.count()
        // Yields between pages so other coroutines run and cancellation is noticed before the next
        // page.
        yield()
    }
}
