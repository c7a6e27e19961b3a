/*
 * Bundles an album's photos with counts that prefer supplied totals and fall back to counting the
 * loaded photos.
 */
package com.lorletia.swipenow.domain

import android.net.Uri

data class Album(
    val type: AlbumType,
    val title: String,
    val photos: List<PhotoItem>,
    val key: Long,
    val coverUri: Uri? = photos.firstOrNull()?.uri,
    val totalCount: Int? = null,
    val markedTotal: Int? = null,
    val finishedTotal: Int? = null
) {
    val count: Int get() = totalCount ?: photos.size
    /**
     * Any non-null deleted flag counts as marked, including false.
     */
    val markedCount: Int get() = markedTotal ?: photos.count { it.deleted != null }
    val finishedCount: Int get() = finishedTotal ?: photos.count { it.isFinished == true }
    /**
     * Empty albums are never completed.
     */
    val isCompleted: Boolean get() = count > 0 && finishedCount == count
    val inProgress: Boolean get() = markedCount > 0 && !isCompleted
}
