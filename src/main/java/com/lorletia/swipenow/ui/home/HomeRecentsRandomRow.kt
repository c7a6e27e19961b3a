/*
 * Lays out a full-width row with up to two album cards, a timer-icon card for recents and a
 * shuffle-icon card for random; each card's click passes that album's key and type name to
 * onOpenAlbum.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorletia.swipenow.R
import com.lorletia.swipenow.domain.Album

internal class HomeRecentsRandomRow(
    private val recents: Album?,
    private val onOpenAlbum: (Long, String) -> Unit,
    private val random: Album?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null album drops its card; each card has weight 1, so two cards split the row
            // evenly around the 16 dp gap and a lone card fills it.
            recents?.let { value ->
                SpecialAlbumCard(
                    album = value,
                    icon = R.drawable.icon_recents_timer,
                    onClick = { onOpenAlbum(value.key, value.type.name) },
                    modifier = Modifier.weight(1f),
                )
            }
            // Placed after recents, so it sits on the right when both are present.
            random?.let { value ->
                SpecialAlbumCard(
                    album = value,
                    icon = R.drawable.icon_random_shuffle,
                    onClick = { onOpenAlbum(value.key, value.type.name) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
