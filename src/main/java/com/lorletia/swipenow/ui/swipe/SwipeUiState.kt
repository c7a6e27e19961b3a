/*
 * Immutable state for a photo swipe screen: the photo list with per-photo decisions, a cursor
 * index and session start, phase, empty mode, freeze countdown and released-byte totals; getters
 * recompute counts, recall eligibility and the current photo from the list on each read.
 */
package com.lorletia.swipenow.ui.swipe

import com.lorletia.swipenow.data.repo.PhotoRepository
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.PhotoItem

data class SwipeUiState(
    val isLoading: Boolean = true,
    val title: String = "",
    val albumType: AlbumType = AlbumType.RECENTS,
    val photos: List<PhotoItem> = emptyList(),
    val index: Int = 0,
    val sessionStartIndex: Int = 0,
    val frozen: Boolean = false,
    val freezeRemainSeconds: Int = 0,
    val phase: SwipePhase = SwipePhase.SWIPING,
    val emptyMode: SwipeEmptyMode = SwipeEmptyMode.NONE,
    val sessionDeletedCount: Int = 0,
    val sessionPreservedCount: Int = 0,
    val sessionReleasedBytes: Long = 0L,
    val totalAppReleasedBytes: Long = 0L,
    val openMemoryLane: Boolean = false,
    val handlingWelcome: Boolean = false,
    val videoProgress: Float = 0f,
    val randomPickerAvailability: PhotoRepository.RandomPickerAvailability? = null,
) {
    /**
     * A null deleted flag means undecided, so true and false both count here.
     */
    val markedCount: Int get() = photos.count { it.deleted != null }
    val pendingDeleteCount: Int get() = photos.count { it.deleted == true }

    // Recall is only possible while swiping and when the last decided photo lies within the current session.
    val canRecall: Boolean
        get() {
            if (phase != SwipePhase.SWIPING) return false
            // With nothing marked this is -1, which is below any non-negative session start, so
            // recall is refused.
            val lastMarked = photos.indexOfLast { it.deleted != null }
            return lastMarked >= sessionStartIndex
        }
    /**
     * Null once index reaches photos.size, such as after the last photo.
     */
    val current: PhotoItem? get() = photos.getOrNull(index)
}

enum class SwipePhase { SWIPING, CONFIRM, COMPLETE }

enum class SwipeEmptyMode { NONE, RECENTS_EMPTY, TODAY_WELCOME, TODAY_EMPTY, RANDOM_PICKER, RANDOM_EMPTY }
