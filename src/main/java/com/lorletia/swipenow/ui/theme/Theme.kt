/*
 * Builds the app's visual theme from fonts, colors and type styles. Two font families map bundled
 * font resources to weights, and a light color scheme and a typography set are each built once
 * when the file loads. SwipeNowTheme installs both, plus a default text style, for its content.
 * SnGradientBackground stacks a solid color, an image and a white veil behind its content, and two
 * functions return horizontal gradient brushes.
 */
package com.lorletia.swipenow.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.LocalTextStyle
import com.lorletia.swipenow.R

/**
 * Compose picks the file whose weight matches the request, so FontWeight.Bold resolves to
 * newyork_large_regular and ExtraBold to newyork_large_bold.
 */
val snBrandFont = FontFamily(
    Font(R.font.newyork_small_regular, FontWeight.Normal),
    Font(R.font.newyork_medium_regular, FontWeight.Medium),
    Font(R.font.newyork_medium_medium, FontWeight.SemiBold),
    Font(R.font.newyork_large_regular, FontWeight.Bold),
    Font(R.font.newyork_large_bold, FontWeight.ExtraBold),
)

/**
 * Only four weights exist here; a request for another, such as ExtraBold, is resolved by Compose's
 * font matching among these files.
 */
val snUiFont = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Roles not named here keep Material's default light values; background and surface share one
 * color.
 */
private val lightScheme = lightColorScheme(
    primary = SnColors.Keep,
    secondary = SnColors.Delete,
    background = SnColors.Bg,
    surface = SnColors.Bg,
)

/**
 * Every style is the Material default with family and weight set.
 */
private val defaultTypography = Typography()
/**
 * Display and body styles get Normal, headline styles SemiBold, and title and label styles Medium;
 * copy keeps each default's size, line height and letter spacing.
 */
private val snTypography = Typography(
    displayLarge = defaultTypography.displayLarge.copy(fontFamily = snUiFont, fontWeight = FontWeight.Normal),
    displayMedium = defaultTypography.displayMedium.copy(fontFamily = snUiFont, fontWeight = FontWeight.Normal),
    displaySmall = defaultTypography.displaySmall.copy(fontFamily = snUiFont, fontWeight = FontWeight.Normal),
    headlineLarge = defaultTypography.headlineLarge.copy(fontFamily = snUiFont, fontWeight = FontWeight.SemiBold),
    headlineMedium = defaultTypography.headlineMedium.copy(fontFamily = snUiFont, fontWeight = FontWeight.SemiBold),
    headlineSmall = defaultTypography.headlineSmall.copy(fontFamily = snUiFont, fontWeight = FontWeight.SemiBold),
    titleLarge = defaultTypography.titleLarge.copy(fontFamily = snUiFont, fontWeight = FontWeight.Medium),
    titleMedium = defaultTypography.titleMedium.copy(fontFamily = snUiFont, fontWeight = FontWeight.Medium),
    titleSmall = defaultTypography.titleSmall.copy(fontFamily = snUiFont, fontWeight = FontWeight.Medium),
    bodyLarge = defaultTypography.bodyLarge.copy(fontFamily = snUiFont, fontWeight = FontWeight.Normal),
    bodyMedium = defaultTypography.bodyMedium.copy(fontFamily = snUiFont, fontWeight = FontWeight.Normal),
    bodySmall = defaultTypography.bodySmall.copy(fontFamily = snUiFont, fontWeight = FontWeight.Normal),
    labelLarge = defaultTypography.labelLarge.copy(fontFamily = snUiFont, fontWeight = FontWeight.Medium),
    labelMedium = defaultTypography.labelMedium.copy(fontFamily = snUiFont, fontWeight = FontWeight.Medium),
    labelSmall = defaultTypography.labelSmall.copy(fontFamily = snUiFont, fontWeight = FontWeight.Medium),
)

@Composable
fun SwipeNowTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightScheme,
        typography = snTypography,
    ) {
        // Placed inside MaterialTheme so it replaces the text style MaterialTheme provides. A Text
        // with no explicit style then uses snUiFont at its default weight.
        CompositionLocalProvider(
            LocalTextStyle provides TextStyle(fontFamily = snUiFont),
        ) {
            content()
        }
    }
}

@Composable
fun SnGradientBackground(content: @Composable () -> Unit) {
    // Box draws its children in order, so the solid color sits under the image, the veil lies over
    // the image, and the content is drawn on top.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFD1DCD4))) {
        // Background image under a translucent white overlay
        Image(
            painter = painterResource(R.drawable.icon_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // At 0.42 alpha, each pixel ends up 42 percent white and 58 percent image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White.copy(alpha = 0.42f)),
        )
        // This Box sets no content alignment, so the content is placed at the top-start corner
        // unless its own modifiers size or place it otherwise.
        content()
    }
}

/**
 * Returns a new Brush on each call, running from white at the left edge to RecentsGradientEnd at
 * the right edge of the area it fills.
 */
fun snRecentsGradient(): Brush = Brush.horizontalGradient(
    listOf(Color.White, SnColors.RecentsGradientEnd),
)

/**
 * Same shape as snRecentsGradient, but it ends in CreamBg instead.
 */
fun snTodayEmptyGradient(): Brush = Brush.horizontalGradient(
    listOf(Color.White, SnColors.CreamBg),
)
