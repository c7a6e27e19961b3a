package com.lorletia.swipenow.ui.collections

// Default per-item content type for lazy items(): yields no value for any item.
internal object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * A single shared instance lets callers pass it without allocating a new lambda.
     */
    override fun invoke(item: Any?): Nothing? = null
}
