/*
 * Holds one album's fields as an immutable value with structural equality.
 */
package com.lorletia.swipenow.data.repo

data class UserAlbum(
    val bucketId: String,
    val title: String,
    val count: Int,
    val isPin: Boolean,
    val sortedTime: Long,
    val tag: String?
)
