package com.lorletia.swipenow.util

/**
 * Title of a month album on home, e.g. "Mar 2024": the localized month name then the year, the
 * same form the swipe screen gives a month session.
 */
fun formatHomeMonthTitle(year: Int, month: Int, monthName: String): String = "$monthName $year"
