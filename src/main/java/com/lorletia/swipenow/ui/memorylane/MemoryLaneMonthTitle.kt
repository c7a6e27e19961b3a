/*
 * Lazy-list item that shows one month's heading as white medium-weight 16sp text. The text comes
 * from formatYearMonthTitle, using the year and month the item holds.
 */
package com.lorletia.swipenow.ui.memorylane

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.ui.theme.snUiFont

// 月份标题
internal class MemoryLaneMonthTitle(private val year: Int, private val month: Int) {
    /**
     * This is an extension on LazyItemScope, so it can only be called inside a lazy list's item
     * content.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The 24dp side inset matches the header's horizontal padding.
        Text(
            text = formatYearMonthTitle(year, month),
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 8.dp, bottom = 10.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = snUiFont,
        )
    }
}
