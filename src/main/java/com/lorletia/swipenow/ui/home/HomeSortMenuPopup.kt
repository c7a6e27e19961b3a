/*
 * Draws the home screen's sort menu as a focusable full-screen popup, with a tap-catching
 * transparent backdrop behind a white card anchored at the top end. The card lists four sort rows,
 * then a spacer and a row that toggles hiding completed months. No state is held here: taps only
 * invoke onSelectSort, onToggleHideCompleted or onDismiss, so the caller must feed the new
 * selected and hideCompletedMonths values back in and decide when to close the menu. SortRow
 * renders each entry, tinting its text and icon when selected and optionally adding a VIP badge
 * and a divider.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.lorletia.swipenow.R
import com.lorletia.swipenow.domain.SortType
import com.lorletia.swipenow.ui.theme.SnColors
import com.lorletia.swipenow.ui.theme.snUiFont

@Composable
fun HomeSortMenuPopup(
    selected: SortType,
    hideCompletedMonths: Boolean,
    isVip: Boolean,
    onDismiss: () -> Unit,
    onSelectSort: (SortType) -> Unit,
    onToggleHideCompleted: () -> Unit,
    endInset: Dp = 0.dp
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val showLabel = stringResource(R.string.show_completed_months)
    val hideLabel = stringResource(R.string.hide_completed_months)
    // Matches SortRow's text font and size, so the measured label widths equal the rendered ones.
    val menuTextStyle = TextStyle(
        fontFamily = snUiFont,
        fontSize = 17.sp
    )
    // Wide enough for the longer show/hide label plus row padding (and VIP badge), never below 250dp
    val menuWidth = remember(showLabel, hideLabel, density, isVip) {
        // Widths come back in pixels and are converted with density; the remember keys make this
        // rerun when either label, the density or VIP status changes.
        val showWidth = textMeasurer.measure(showLabel, menuTextStyle).size.width
        val hideWidth = textMeasurer.measure(hideLabel, menuTextStyle).size.width
        val maxTextWidth = with(density) { maxOf(showWidth, hideWidth).toDp() }
        // Reserves 65dp of row padding, plus 55dp for the badge when it shows: a 150dp label gives
        // 270dp for a non-VIP user, while for a VIP it gives 215dp, which the 250dp floor raises.
        val paddingWidth = 45.dp + 20.dp + if (isVip) 0.dp else 55.dp
        maxOf(maxTextWidth + paddingWidth, 250.dp)
    }
    // Being focusable lets the popup take key input, so a back press reaches onDismissRequest as
    // well.
    Popup(
        alignment = Alignment.TopStart,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Declared before the card so the card is drawn on top and gets its own taps first,
            // while a tap anywhere else closes the menu without a ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss
                    )
            )
            // The shadow comes before clip so it is not cut off, endInset shifts the card in from
            // the end edge, the 228dp height is five 44dp rows plus the 8dp spacer, and the empty
            // clickable absorbs taps on the card so they never reach the backdrop.
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 52.dp, end = 6.dp + endInset)
                    .width(menuWidth)
                    .shadow(
                        elevation = 40.dp,
                        shape = RoundedCornerShape(13.dp),
                        spotColor = Color.Black.copy(alpha = 0.17f),
                        ambientColor = Color.Black.copy(alpha = 0.17f)
                    )
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color.White)
                    .height(228.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
            ) {
                // Latest and Oldest never show the badge. The other rows show it for non-VIP users
                // but still fire their callback, so any VIP gating is up to the caller.
                SortRow(
                    label = stringResource(R.string.latest),
                    iconRes = R.drawable.ic_sort_arrow_down,
                    selected = selected == SortType.LATEST,
                    showVipBadge = false,
                    onClick = { onSelectSort(SortType.LATEST) }
                )
                SortRow(
                    label = stringResource(R.string.oldest),
                    iconRes = R.drawable.ic_sort_arrow_up,
                    selected = selected == SortType.OLDEST,
                    showVipBadge = false,
                    onClick = { onSelectSort(SortType.OLDEST) }
                )
                SortRow(
                    label = stringResource(R.string.most_photos),
                    iconRes = R.drawable.ic_sort_most,
                    selected = selected == SortType.MOST,
                    showVipBadge = !isVip,
                    onClick = { onSelectSort(SortType.MOST) }
                )
                // No divider here because the spacer already separates this row from the toggle.
                SortRow(
                    label = stringResource(R.string.fewest_photos),
                    iconRes = R.drawable.ic_sort_fewest,
                    selected = selected == SortType.FEWEST,
                    showVipBadge = !isVip,
                    showDivider = false,
                    onClick = { onSelectSort(SortType.FEWEST) }
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The label and icon name the action a tap will take: while months are hidden it
                // offers "show" with the eye icon. Passing selected as false keeps the row
                // untinted.
                SortRow(
                    label = stringResource(
                        if (hideCompletedMonths) R.string.show_completed_months else R.string.hide_completed_months
                    ),
                    iconRes = if (hideCompletedMonths) R.drawable.ic_sort_eye else R.drawable.ic_sort_eye_slash,
                    selected = false,
                    showVipBadge = !isVip,
                    showDivider = false,
                    onClick = onToggleHideCompleted
                )
            }
        }
    }
}

/**
 * One 44dp tappable row with a leading label, an optional VIP badge and a trailing icon, followed
 * by an optional thin divider.
 */
@Composable
private fun SortRow(
    label: String,
    iconRes: Int,
    selected: Boolean,
    showVipBadge: Boolean,
    showDivider: Boolean = true,
    onClick: () -> Unit
) {
    // Shared by the label and the icon tint, so a selected row is coloured as a whole.
    val color = if (selected) SnColors.Keep else Color.Black
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(onClick = onClick)
                .padding(start = 15.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the label all the space left over, which pushes the badge and icon
            // to the end, and wrapContentWidth keeps the text start-aligned within that space.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .wrapContentWidth(Alignment.Start),
                color = color,
                fontSize = 17.sp,
                fontFamily = snUiFont
            )
            // The badge takes 50dp including its padding, which the 55dp reserve in the menu width
            // covers.
            if (showVipBadge) {
                Image(
                    painter = painterResource(R.drawable.icon_vip_badge),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(40.dp),
                    contentScale = ContentScale.Fit
                )
            }
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(color)
            )
        }
        if (showDivider) {
            // A half-transparent gray hairline that spans the full row width.
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 0.5.dp,
                color = Color(0x80808080)
            )
        }
    }
}
