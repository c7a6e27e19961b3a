/*
 * Holds the app's fixed colors on one object; Theme.kt builds its color scheme and gradients from
 * several of them.
 */
package com.lorletia.swipenow.ui.theme

import androidx.compose.ui.graphics.Color

object SnColors {
    val Bg = Color(0xFFF7F7F8)
    val Keep = Color(0xFF2FC67E)
    val KeepBright = Color(0xFF3DFFA2)
    val Delete = Color(0xFFFF5C3D)
    val KeepAlt = Color(0xFF00C977)
    val DeleteAlt = Color(0xFFFF4A2A)
    val TitleDark = Color(0xFF2F2F2F)
    val VipMuted = Color(0xFF7C8D7F)
    val GoldStart = Color(0xFFE0C772)
    val GoldEnd = Color(0xFFB98B34)
    val GoldLabel = Color(0xFFF0E4B9)
    val Cream = Color(0xFFEDE4C0)
    val CreamBg = Color(0xFFFEFAF0)
    val CalendarTan = Color(0xFFD4C8AF)
    val CloseBg = Color(0xFFEAEAEA)
    /**
     * These three copy white or black with partial alpha, so they tint whatever lies beneath
     * instead of covering it.
     */
    val ProgressTrack = Color.White.copy(alpha = 0.12f)
    val Progress = Color.White.copy(alpha = 0.8f)
    val CardDim = Color.Black.copy(alpha = 0.35f)
    val RecentsGradientEnd = Color(0xFFF7FEF7)
}
