/*
 * Turns an item index into a key by applying key to items[index].
 */
package com.lorletia.swipenow.ui.collections

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
