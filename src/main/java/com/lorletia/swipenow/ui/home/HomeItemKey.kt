/*
 * Builds a list item key from an index and its element.
 */
package com.lorletia.swipenow.ui.home

internal class HomeItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
