/*
 * Turns an item index into a content type by applying contentType to items[index].
 */
package com.lorletia.swipenow.ui.collections

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
