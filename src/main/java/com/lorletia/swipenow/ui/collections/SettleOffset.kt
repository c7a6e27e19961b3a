/*
 * Ends a swipe by animating the offset over 180 ms to an open side or back to closed.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun settleOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    actionPx: Float,
) {
    // мһ„кі„к°’мқ„ л„ҳкІјмңјл©ҙ н•ҙлӢ№ л°©н–Ҙмқҳ м•Ўм…ҳ мң„м№ҳлЎң, м•„лӢҲл©ҙ 0мңјлЎң мҠӨлғ…н•©лӢҲлӢӨ.
    val target =
        when {
            // With threshold 40 and actionPx 120, 50 settles at 120, -50 at -120, and exactly 40
            // at 0.
            offsetX.value > threshold -> actionPx
            offsetX.value < -threshold -> -actionPx
            else -> 0f
        }
    offsetX.animateTo(target, tween(180))
}
