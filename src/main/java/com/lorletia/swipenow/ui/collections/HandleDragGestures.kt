/*
 * Reports long-press drags to the caller as vertical deltas, consuming each pointer change, and
 * sends both a finished and a cancelled drag through the same onDragEnd callback.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handleDragGestures(
    onDragEnd: () -> Unit,
    onDragHandle: (dragAmountY: Float) -> Unit,
) {
    detectDragGesturesAfterLongPress(
        onDragEnd = { onDragEnd() },
        onDragCancel = { onDragEnd() },
        onDrag = { change, dragAmount ->
            change.consume()
            onDragHandle(dragAmount.y)
        },
    )
}
