/*
 * Click action that passes the album's key and the name of its type to onOpenAlbum.
 */
package com.lorletia.swipenow.ui.home

import com.lorletia.swipenow.domain.Album

internal class HomeOpenAlbumAction(
    private val onOpenAlbum: (Long, String) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        onOpenAlbum(album.key, album.type.name)
    }
}
