/*
 * Declares an internal enum with exactly three constants: DEAL, EXISTS and NONE.
 */
package com.lorletia.swipenow.ui.memorylane

internal enum class DayMark {
    DEAL,
    EXISTS,
    NONE,
}
