/*
 * Names the kinds of album an Album value can be.
 */
package com.lorletia.swipenow.domain

enum class AlbumType {
    RECENTS,
    RANDOM,
    TODAY,
    MONTH
}
