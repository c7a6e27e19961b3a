/*
 * Draws a horizontally scrolling strip of chips: a favorites toggle, one chip per pinned album,
 * then a "more" chip. SwipeOrganizeTrack picks each chip's icon, label, tag and selected state and
 * wraps the caller's callbacks. OrganizeChip measures its label to set a fixed width and swaps its
 * nine-patch background when selected. Album selection is single-valued: a chip is marked only
 * when its bucketId equals selectedBucketId.
 */
package com.lorletia.swipenow.ui.swipe

import androidx.compose.foundation.Image
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorletia.swipenow.R
import com.lorletia.swipenow.data.repo.UserAlbum
import com.lorletia.swipenow.ui.components.ninePatchBackground
import com.lorletia.swipenow.ui.theme.snUiFont

@Composable
fun SwipeOrganizeTrack(
    isFavorite: Boolean,
    pinnedAlbums: List<UserAlbum>,
    selectedBucketId: String?,
    onToggleFavorite: () -> Unit,
    onToggleAlbum: (UserAlbum, Boolean) -> Unit, // Boolean = add (the album is not yet selected)
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OrganizeChip(
            iconRes = if (isFavorite) R.drawable.icon_like_selected else R.drawable.icon_like,
            label = stringResource(R.string.favorites),
            tag = null,
            selected = isFavorite,
            onClick = onToggleFavorite,
        )

        // Each chip passes !selected to onToggleAlbum. Tapping the currently selected album
        // reports false (remove); tapping any other album reports true (add).
        pinnedAlbums.forEach { album ->
            val selected = album.bucketId == selectedBucketId
            val tag = album.tag
            // A non-blank tag replaces the collection icon, so iconRes is null in that case and
            // OrganizeChip draws the tag text instead.
            OrganizeChip(
                iconRes = if (!tag.isNullOrBlank()) null else R.drawable.icon_collection,
                label = album.title,
                tag = tag,
                selected = selected,
                onClick = { onToggleAlbum(album, !selected) },
            )
        }

        // This chip is never shown as selected, whatever state the caller holds.
        OrganizeChip(
            iconRes = R.drawable.icon_more,
            label = stringResource(R.string.more),
            tag = null,
            selected = false,
            onClick = onMore,
        )
    }
}

@Composable
private fun OrganizeChip(
    iconRes: Int?,
    label: String,
    tag: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // 计算 label 实际渲染宽度（图标 28 + 文字 + padding），用 Dp 固定容器宽度。
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // These values must stay identical to the label Text's fontSize, fontWeight and fontFamily. If
    // they differ, the measured width no longer matches the rendered text, and the label gets cut
    // off or leaves a gap.
    val textStyle = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = snUiFont,
    )
    val maxTextWidthPx = with(density) { 90.dp.toPx() }
    // Example at density 2: a label measuring 120 px stays under the 180 px cap, becomes 60 dp,
    // and the chip width is 60 + 43 = 103 dp. A long label is capped at 90 dp, giving 133 dp.
    val chipWidth = with(density) {
        val rawPx = measurer.measure(label, textStyle, softWrap = false, maxLines = 1).size.width.toFloat()
        val clampedPx = minOf(rawPx, maxTextWidthPx) // 跟 Text 的 widthIn(max=90.dp) 限制一致
        clampedPx.toDp() + 5.dp + 28.dp + 10.dp // 左 5 + 图标 28 + 右 10
    }

    // The clip comes before the background and selectable, so both the nine-patch and the press
    // indication are drawn inside the rounded corners. The 38 dp height sits inside the 40 dp row
    // and is centred vertically.
    Box(
        modifier = Modifier
            .height(38.dp)
            .width(chipWidth)
            .clip(RoundedCornerShape(10.dp))
            .ninePatchBackground(
                if (selected) R.drawable.icon_album_highlight else R.drawable.icon_album_default
            )
            .selectable(selected = selected, onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 5.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The tag takes precedence over iconRes. If neither is present, no leading slot is
            // drawn, but chipWidth still reserves 28 dp, so the label sits left with spare space
            // on the right.
            if (!tag.isNullOrBlank()) {
                Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                    Text(text = tag, fontSize = 17.sp)
                }
            } else if (iconRes != null) {
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            // widthIn(max = 90.dp) together with single-line ellipsis keeps the drawn text within
            // the same width used in the clamp above.
            Text(
                text = label,
                modifier = Modifier.widthIn(max = 90.dp),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = snUiFont,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
