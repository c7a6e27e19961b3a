/*
 * Turns one month's status into a lazy-list item that draws a MonthCalendarCard. The status's
 * finished days go in as deal days and its memory days as existing days. A tap on a day is widened
 * to onOpenDay(year, month, day) for this item's month.
 */
package com.lorletia.swipenow.ui.memorylane

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorletia.swipenow.data.repo.MemoryLaneMonthStatus
import com.lorletia.swipenow.user.UserManager

internal class MemoryLaneMonthCalendarItem(private val year: Int, private val month: Int, private val status: MemoryLaneMonthStatus, private val userManager: UserManager, private val onOpenVip: () -> Unit, private val onOpenDay: (Int, Int, Int) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        // The remembered lambda survives recomposition and is rebuilt only when one of these keys
        // changes, so a new onOpenDay or month is picked up.
        val onDayClick = remember(userManager, onOpenVip, onOpenDay, year, month) {
            { day: Int -> onOpenDay(year, month, day) }
        }
        // For example, tapping day 5 calls onOpenDay(year, month, 5).
        MonthCalendarCard(
            year = year,
            month = month,
            dealDays = status.finishedDays,
            existsDays = status.memoryDays,
            onDayClick = onDayClick,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}
