/*
 * Holds two sets of day numbers for one month: memory days and finished days.
 */
package com.lorletia.swipenow.data.repo

data class MemoryLaneMonthStatus(
    val memoryDays: Set<Int>,
    val finishedDays: Set<Int>,
)
