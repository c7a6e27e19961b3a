/*
 * Builds a tappable rounded button whose background drawable swaps to a pressed variant while
 * held, plus a plain icon image. One interaction source feeds both the click handling and the
 * pressed state, and that state picks which drawable is loaded. The drawable is clipped with the
 * same corner radius as the Compose shape, so the clipped drawing matches the clipped box.
 */
package com.lorletia.swipenow.ui.components

import android.graphics.Path
import android.graphics.RectF
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * The size parameter sizes only the icon, so the box takes the icon's size unless the caller's
 * modifier says otherwise.
 */
@Composable
fun SnAssetButton(
    @DrawableRes backgroundRes: Int,
    @DrawableRes pressedBackgroundRes: Int? = null,
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    cornerRadius: Dp = 16.dp,
    overlayColor: Color? = null,
    showWhiteOverlay: Boolean = true,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The same remembered source is passed to clickable below, which is how presses reach
    // isPressed.
    val interactionSource = remember { MutableInteractionSource() }
    // Reading value here makes the button recompose each time the pressed state flips.
    val isPressed = interactionSource.collectIsPressedAsState().value

    // The pressed resource is used only when one was given; otherwise a press leaves the
    // background unchanged.
    val resolvedBackgroundRes = if (isPressed && pressedBackgroundRes != null) {
        pressedBackgroundRes
    } else {
        backgroundRes
    }
    // This is keyed on the resolved resource, so each press and release loads the drawable again,
    // because remember keeps only the latest value.
    val drawable = remember(resolvedBackgroundRes, context) {
        ContextCompat.getDrawable(context, resolvedBackgroundRes)?.mutate()
    }
    // The radius is converted to pixels for the native path, for example 16.dp at density 2 gives
    // 32 px.
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    val shape = RoundedCornerShape(cornerRadius)
    val whiteScrimModifier = if (showWhiteOverlay) {
        Modifier.background(Color.White.copy(alpha = 0.1f), shape)
    } else {
        Modifier
    }
    val overlayModifier = if (overlayColor != null) {
        Modifier.background(overlayColor, shape)
    } else {
        Modifier
    }

    // The lambda is rebuilt only when the drawable or radius changes.
    val draw: (DrawScope) -> Unit = remember(drawable, cornerRadiusPx) {
        { scope: DrawScope ->
            drawable?.let {
                // Rounding rather than truncating, so 27.6 px becomes 28.
                it.setBounds(0, 0, scope.size.width.roundToInt(), scope.size.height.roundToInt())
                val nativeCanvas = scope.drawContext.canvas.nativeCanvas
                // save and restore keep the path clip from affecting later drawing on the shared
                // canvas.
                nativeCanvas.save()
                // Clip the drawable to the rounded corners before drawing it
                val path = Path().apply {
                    addRoundRect(
                        RectF(0f, 0f, scope.size.width, scope.size.height),
                        cornerRadiusPx,
                        cornerRadiusPx,
                        Path.Direction.CW,
                    )
                }
                nativeCanvas.clipPath(path)
                it.draw(nativeCanvas)
                nativeCanvas.restore()
            }
        }
    }

    // Draw order follows the chain: white scrim, then overlay, then the drawable on top of both,
    // then the icon, all inside the clip.
    Box(
        modifier = modifier
            .clip(shape)
            .then(whiteScrimModifier)
            .then(overlayModifier)
            .drawBehind(draw)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * A non-clickable image scaled to fit a square of the given size.
 */
@Composable
fun SnAssetIcon(
    @DrawableRes iconRes: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    Image(
        painter = painterResource(iconRes),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
