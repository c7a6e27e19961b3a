/*
 * Graphics-layer block for a pinned row: while dragging, it shifts the row by the drag offset and
 * adds shadow and slight transparency. Otherwise it leaves the layer untouched.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

// л“ңлһҳк·ё мӨ‘мқё кі м • м•„мқҙн…ңмқ„ мң„лЎң лқ„мҡ°лҠ” graphicsLayer
internal class PinnedItemLayer(
    private val isDragging: Boolean,
    private val dragOffsetY: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (isDragging) {
            // isDragging is fixed when the layer is built, but the offset is read again on each
            // call.
            graphicsLayer.translationY = dragOffsetY.floatValue
            graphicsLayer.shadowElevation = 8f
            graphicsLayer.alpha = 0.95f
        }
    }
}
