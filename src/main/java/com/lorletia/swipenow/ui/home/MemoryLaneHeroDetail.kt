/*
 * Draws a centered, rounded card with the memory lane title and a dimmed subtitle, both drawn as
 * white text. The card sits over a white fill at 12% alpha inside margins, and it takes no
 * parameters or state.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.R
import com.lorletia.swipenow.ui.theme.snUiFont

/**
 * Hero card at the top of memory lane when opened from home: its name and how far back the
 * calendars below reach.
 */
@Composable
fun MemoryLaneHeroDetail() {
    // The first padding sits outside the clip and background, so it insets the card from the
    // screen edges; the last one pads the content inside the translucent card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.memory_lane),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = snUiFont,
        )
        Spacer(Modifier.height(8.dp))
        // The subtitle is dimmed to 70% white and centered under the title.
        Text(
            text = stringResource(R.string.you_can_go_back_as_far_as_6_months_to_a_specific_date),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 14.sp,
            fontFamily = snUiFont,
            textAlign = TextAlign.Center,
        )
    }
}
