/*
 * Draws the memory lane header as a full-width, centered column. A bold 28sp white title sits
 * above a dimmer 14sp subtitle, both in snUiFont. The isFromHome flag only chooses which subtitle
 * string resource is shown; the title is the same either way.
 */
package com.lorletia.swipenow.ui.memorylane

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.snUiFont

@Composable
internal fun MemoryLaneHeader(
    isFromHome: Boolean,
) {
    // The two padding calls add up rather than replace each other: 24dp on each side, 8dp above
    // and 20dp below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(top = 8.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.ui_memorylane_kym_ra_mcj_text),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = snUiFont,
            textAlign = TextAlign.Center,
        )
        // This 12dp gap is the only space between the title and the subtitle.
        Spacer(Modifier.height(12.dp))
        // When isFromHome is true the first resource is used, otherwise the second. The 0.7 alpha
        // dims the subtitle against the white title, and the 20sp lineHeight keeps wrapped
        // centered lines evenly spaced.
        Text(
            text = stringResource(if (isFromHome) R.string.ui_memorylane_jw8_1p_bqd_text else R.string.you_can_go_back_as_far_as_6_months_to_a_specific_date),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 14.sp,
            fontFamily = snUiFont,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}
