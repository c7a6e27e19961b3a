package com.lorletia.swipenow.data.repo

/** 핀상단 폴더 순서 변경 — 받은 순서대로 sortedTime을 재부여해 영속. */
suspend fun CollectionRepository.reorderPinned(orderedIds: List<String>) {
    val base = System.currentTimeMillis()
    orderedIds.forEachIndexed { index, bucketId ->
        val entity = dao.get(bucketId) ?: return@forEachIndexed
        // E.g. base 1000 gives 1000, 1001, 1002; unknown ids still use up an index.
        dao.update(entity.copy(isPin = true, sortedTime = base + index))
    }
}
