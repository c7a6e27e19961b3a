/*
 * Draws the icon_menu drawable as a fixed 44dp square image.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.lorletia.swipenow.R

@Composable
internal fun HomeRouteIconMenu() {
    // A null contentDescription makes accessibility services treat the image as decorative, and
    // Fit keeps the drawable's aspect ratio inside the square.
    Image(
        painter = painterResource(R.drawable.icon_menu),
        contentDescription = null,
        modifier = Modifier.size(44.dp),
        contentScale = ContentScale.Fit,
    )
}
