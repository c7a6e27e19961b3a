/*
 * Builds each row's key by passing the index and items[index] to key.
 */
package com.lorletia.swipenow.ui.collections

internal class PinnedListItemKey(
    val key: (Int, Any)-> Any,
    val items: List<Any>
): Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
