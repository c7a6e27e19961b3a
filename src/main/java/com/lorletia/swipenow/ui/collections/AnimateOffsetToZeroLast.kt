package com.lorletia.swipenow.ui.collections

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Animates back to zero with the default spring spec.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.animateOffsetToZeroLast() {
    this.animateTo(0f)
}
