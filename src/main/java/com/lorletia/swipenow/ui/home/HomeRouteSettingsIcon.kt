/*
 * Renders Material's outlined Settings vector at 22dp in semi-transparent black, labeled from the
 * settings string for accessibility.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorletia.swipenow.R

@Composable
internal fun HomeRouteSettingsIcon() {
    // Because a tint is given, the vector's own colors are replaced, and copy(alpha) keeps black's
    // color while lowering its opacity to 55 percent.
    Icon(
        imageVector = Icons.Outlined.Settings,
        contentDescription = stringResource(R.string.settings),
        modifier = Modifier.size(22.dp),
        tint = Color.Black.copy(alpha = 0.55f),
    )
}
