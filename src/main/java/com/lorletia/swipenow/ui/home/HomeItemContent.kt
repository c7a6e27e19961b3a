package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lorletia.swipenow.domain.Album

internal class HomeItemContent(
    private val items: List<Any?>,
    private val onOpenAlbum: (Long, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a non-null Album; anything else throws ClassCastException.
        val album = items[index] as Album
        // Narrower than the 128dp today card.
        WideAlbumCard(
            album = album,
            width = 96.dp,
            onClick = HomeOpenAlbumAction(onOpenAlbum, album),
        )
    }
}
