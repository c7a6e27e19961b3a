package com.lorletia.swipenow.ui.collections

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// л“ңлһҳк·ё м–‘л§ҢнҒј мҳӨн”„м…Ӣмқ„ мҳ®кё°лҗҳ -actionPx..actionPx лІ”мң„лҘј лІ—м–ҙлӮҳм§Җ м•ҠлҸ„лЎқ н•©лӢҲлӢӨ.
internal suspend fun applyDrag(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    actionPx: Float,
) {
    // With actionPx 80, value 70 and drag 20, the sum is 90, clamped to 80.
    val next = (offsetX.value + dragAmount).coerceIn(-actionPx, actionPx)
    // Jumps without animating, so the offset tracks the finger directly.
    offsetX.snapTo(next)
}
