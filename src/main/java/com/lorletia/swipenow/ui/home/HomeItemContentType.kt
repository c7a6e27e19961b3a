/*
 * Supplies a lazy list's per-index content type over items: every valid index gives null, others
 * throw.
 */
package com.lorletia.swipenow.ui.home

internal class HomeItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Touches the item for the bounds check only; items have no content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here rather than yielding null.
        items[index]
        return null
    }
}
