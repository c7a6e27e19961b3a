/*
 * One row of the per-month grouping queries, for each year and month.
 */
package com.lorletia.swipenow.data.db

data class MonthGroupRow(
    val year: Int,
    val month: Int,
    val count: Int,
    val createTime: Long
)
