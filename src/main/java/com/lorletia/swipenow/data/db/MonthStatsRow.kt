/*
 * Counts for one range; marked and finished are null when no rows match.
 */
package com.lorletia.swipenow.data.db

data class MonthStatsRow(
    val count: Int,
    val marked: Int?,
    val finished: Int?
)
