/*
 * Adds a modifier that paints a drawable resource behind the content, stretched to fill the whole
 * drawing area. The drawable and the draw lambda are both remembered, so each draw pass only
 * resets the bounds and paints.
 */
package com.lorletia.swipenow.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun Modifier.ninePatchBackground(
    resId: Int
): Modifier {

    val context = LocalContext.current

    // The drawable is fetched again only when the context or resource changes; if lookup gives
    // null, nothing is drawn.
    val drawable = remember(context, resId) {
        ContextCompat.getDrawable(context, resId)?.mutate()
    }

    val draw: (DrawScope) -> Unit = remember(drawable) {
        { scope: DrawScope ->
            drawable?.let {
                // The bounds are set on every draw to the current size, truncated to whole pixels,
                // so a width of 100.7 px becomes 100.
                it.setBounds(
                    0,
                    0,
                    scope.size.width.toInt(),
                    scope.size.height.toInt()
                )
                it.draw(
                    scope.drawContext.canvas.nativeCanvas
                )
            }
        }
    }

    return this.drawBehind(
        onDraw = draw
    )
}
