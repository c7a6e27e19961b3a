package com.lorletia.swipenow.ui.home

import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.SortType

/**
 * Defaults give the first-load state: no albums, LATEST sort, not syncing, not indexing.
 */
data class HomeUiState(
    val albums: List<Album> = emptyList(),
    val sort: SortType = SortType.LATEST,
    val hideCompletedMonths: Boolean = false,
    val syncing: Boolean = false,
    /** True while the MediaStore index is being (re)built. */
    val indexing: Boolean = false,
)
