/*
 * Saves a new pinned order as the bucketIds in list order, then calls onChanged without reloading.
 */
package com.lorletia.swipenow.ui.collections

import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum

internal suspend fun reorderPinnedAndNotify(
    repo: CollectionRepository,
    ordered: List<UserAlbum>,
    onChanged: () -> Unit,
) {
    repo.reorderPinned(ordered.map { it.bucketId })
    onChanged()
}
