/*
 * Wraps its content in a full-size box that runs pinch zoom, panning while zoomed, single-finger
 * swipe tracking and tap detection in one gesture loop, then draws the content through a graphics
 * layer driven by shared scale and offset states. Pointer events are read in the Initial pass, so
 * this box sees them before its children. Movement is consumed only for a pinch, a zoomed pan, or
 * a swipe that has passed touch slop. When every finger lifts, a zoomed gesture animates back to
 * 1x, a swipe reports its total drag, an unmoved touch counts as a tap, and anything else is
 * cancelled.
 */
package com.lorletia.swipenow.ui.swipe

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun ZoomableBox(
    resetKey: Any,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onScaleChanged: (Float) -> Unit = {},
    onSwipeDrag: (dragX: Float, dragY: Float) -> Unit = { _, _ -> },
    onSwipeEnd: (dragX: Float, dragY: Float) -> Unit = { _, _ -> },
    onSwipeCancel: () -> Unit = {},
    onSingleTap: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // remember(resetKey) creates fresh states for each key, and pinch handling keeps scale within
    // 1 to 3.
    val scale = remember(resetKey) { mutableFloatStateOf(1f) }
    val offsetX = remember(resetKey) { mutableFloatStateOf(0f) }
    val offsetY = remember(resetKey) { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()

    // The caller is told about the reset through onScaleChanged(1f), since fresh states alone
    // would not reach it.
    LaunchedEffect(resetKey) {
        scale.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
        onScaleChanged(1f)
    }

    // This is keyed on both values, so disabling during a zoom snaps the content back to identity.
    // It also runs on first composition, when the values are already at rest.
    LaunchedEffect(enabled, resetKey) {
        if (!enabled) {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
            onScaleChanged(1f)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(resetKey, enabled) {
                // Returning leaves no gesture loop while disabled, and the pointerInput keys
                // restart this block when enabled changes.
                if (!enabled) return@pointerInput
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    // With requireUnconsumed = false, a down already consumed elsewhere still
                    // starts a gesture here.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    var totalDragX = 0f
                    var totalDragY = 0f
                    var swipeDetected = false
                    var isSwiping = false
                    var isZoomed = false

                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val pressedChanges = event.changes.filter { it.pressed }
                        // The gesture ends once no pointer is pressed, even without an up event
                        // seen for each one.
                        if (pressedChanges.isEmpty()) break

                        val pointerCount = pressedChanges.size

                        if (pointerCount >= 2) {
                            // 2+ finger pinch — handle zoom and consume
                            if (isSwiping) {
                                isSwiping = false
                                onSwipeCancel()
                            }
                            val zoom = event.calculateZoom()
                            val pan = event.calculatePan()
                            // For example, scale 2.5 times zoom 1.4 gives 3.5, which is clamped to
                            // 3.
                            val newScale = (scale.floatValue * zoom).coerceIn(1f, 3f)
                            scale.floatValue = newScale
                            onScaleChanged(newScale)
                            // Anything at or below 1.01 counts as unzoomed, and its offset is
                            // cleared so the content is not left shifted at base size.
                            if (newScale > 1.01f) {
                                offsetX.floatValue += pan.x
                                offsetY.floatValue += pan.y
                            } else {
                                offsetX.floatValue = 0f
                                offsetY.floatValue = 0f
                            }
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                            swipeDetected = true
                            // isZoomed stays true until release, so a single finger left after a
                            // pinch that ended near 1x neither pans nor swipes.
                            isZoomed = true
                        } else if (scale.floatValue > 1.01f) {
                            // Single finger while zoomed — pan, consume
                            val pan = event.calculatePan()
                            offsetX.floatValue += pan.x
                            offsetY.floatValue += pan.y
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                            // This branch also runs for a new gesture that starts while a
                            // snap-back animation still holds scale above 1.01. Such a gesture
                            // ends in onSwipeCancel.
                            swipeDetected = true
                        } else if (!isZoomed) {
                            // Single finger before zoom — consumed only once a swipe is recognized
                            val change = pressedChanges.first()
                            val delta = change.positionChange()
                            // These totals hold the cumulative drag since the down, not a
                            // per-event delta.
                            totalDragX += delta.x
                            totalDragY += delta.y

                            // Detect a swipe once movement passes the touch slop
                            if (!swipeDetected && (abs(totalDragX) > touchSlop || abs(totalDragY) > touchSlop)) {
                                // For example, with touchSlop 8, moves of 5 and then 4 in x give a
                                // total of 9. The swipe starts and onSwipeDrag(9, …) is called.
                                swipeDetected = true
                                isSwiping = true
                                // Only consume when we've RECOGNIZED a swipe (not on every move)
                                change.consume()
                                onSwipeDrag(totalDragX, totalDragY)
                            } else if (isSwiping) {
                                change.consume()
                                onSwipeDrag(totalDragX, totalDragY)
                            }
                        }

                        // Check if ALL fingers lifted
                        if (event.changes.all { it.changedToUp() }) {
                            // This catches an event where the last fingers go up together, in
                            // addition to the pressed check above.
                            break
                        }
                    }

                    if (isZoomed && scale.floatValue > 1.01f) {
                        // Snap back zoom to 1x
                        val savedScale = scale.floatValue
                        // The values are captured before launching because the animation runs
                        // apart from the gesture loop, which moves on to the next gesture.
                        val savedX = offsetX.floatValue
                        val savedY = offsetY.floatValue
                        scope.launch {
                            // coroutineScope waits for all three animations: scale and x run in
                            // child coroutines, and y runs here.
                            coroutineScope {
                                val s = Animatable(savedScale)
                                launch { s.animateTo(1f, tween(250)) { scale.floatValue = value } }
                                val x = Animatable(savedX)
                                launch { x.animateTo(0f, tween(250)) { offsetX.floatValue = value } }
                                val y = Animatable(savedY)
                                y.animateTo(0f, tween(250)) { offsetY.floatValue = value }
                            }
                            // Exact final values are set after the animations end, and
                            // onScaleChanged is called only then, not on each animated frame.
                            scale.floatValue = 1f
                            offsetX.floatValue = 0f
                            offsetY.floatValue = 0f
                            onScaleChanged(1f)
                        }
                    } else if (isSwiping) {
                        // Finalize swipe
                        onSwipeEnd(totalDragX, totalDragY)
                    } else if (!swipeDetected && !isZoomed) {
                        // Single tap — deliver as click callback
                        onSwipeCancel()
                        // A tap means no pinch, no zoomed pan and no movement past slop.
                        // onSwipeCancel is still called first.
                        onSingleTap?.invoke()
                    } else {
                        // This covers a pinch that ended at or below 1.01 and single-finger pans
                        // while zoomed.
                        onSwipeCancel()
                    }
                }
            }
            .graphicsLayer {
                // The states are read inside the layer block, so changes to them redraw the layer
                // without recomposing the content.
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offsetX.floatValue
                translationY = offsetY.floatValue
                // Without clipping, scaled or panned content can draw beyond the box bounds.
                clip = false
            },
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
