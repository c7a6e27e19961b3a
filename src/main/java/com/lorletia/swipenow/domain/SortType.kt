/*
 * Enumerates the available sort orders; no ordering logic lives here.
 */
package com.lorletia.swipenow.domain

enum class SortType {
    LATEST,
    OLDEST,
    MOST,
    FEWEST
}
