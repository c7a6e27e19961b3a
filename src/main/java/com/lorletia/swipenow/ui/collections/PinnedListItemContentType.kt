/*
 * Reports null as the content type for every index, after reading items[index].
 */
package com.lorletia.swipenow.ui.collections

internal class PinnedListItemContentType(
    val items: List<Any?>
): Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
