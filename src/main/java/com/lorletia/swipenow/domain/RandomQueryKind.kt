/*
 * Enumerates the kinds of media a random query can select.
 */
package com.lorletia.swipenow.domain

enum class RandomQueryKind {
    ANYTHING,
    SCREENSHOTS,
    PHOTOS,
    VIDEOS,
}
