/*
 * Renders one entry of a lazy list of albums as a 96 dp wide card; clicking it passes that album's
 * key and type name to onOpenAlbum.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lorletia.swipenow.domain.Album

internal class HomeItemContent(
    private val items: List<Album>,
    private val onOpenAlbum: (Long, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val album = items[index]
        WideAlbumCard(
            album = album,
            width = 96.dp,
            onClick = HomeOpenAlbumAction(onOpenAlbum, album),
        )
    }
}
