/*
 * Shows the today album as a lazy-list item: a 128 dp wide card when it has photos, otherwise an
 * empty placeholder card.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.user.UserManager

internal class HomeTodayCard(
    private val today: Album,
    private val userManager: UserManager,
    private val onOpenMemoryLane: () -> Unit,
    private val onOpenAlbum: (Long, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        if (today.photos.isEmpty()) {
            TodayEmptyCard(
                title = today.title,
                onClick = {
                    if (userManager.isNotFirstUserOnThisDay) {
                        onOpenMemoryLane()
                    } else {
                        onOpenAlbum(today.key, today.type.name)
                    }
                },
            )
        } else {
            // With photos present, the click always opens the album.
            WideAlbumCard(album = today, width = 128.dp, onClick = { onOpenAlbum(today.key, today.type.name) })
        }
    }
}
