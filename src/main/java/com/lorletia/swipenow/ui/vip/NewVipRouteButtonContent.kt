/*
 * Row content for the VIP route button: one white, medium-weight 17sp label showing the continue
 * string in the app's UI font. As a RowScope extension, it can only be placed inside a Row.
 */
package com.lorletia.swipenow.ui.vip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.snUiFont

@Composable
fun RowScope.NewVipRouteButtonContent() {
    Text(
        text = stringResource(R.string.str_continue),
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = snUiFont,
    )
}
