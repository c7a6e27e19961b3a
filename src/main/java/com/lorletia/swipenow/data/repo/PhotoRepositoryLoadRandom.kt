package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.RandomQueryKind

suspend fun loadRandomAlbum(kind: RandomQueryKind, repository: PhotoRepository, limit: Int): Album {
    // Media type codes: 0 = photo, 1 = video, 2 = screenshot
    val unmarkedIds = when (kind) {
        // ANYTHING applies no media-type filter, so every unmarked item can be sampled.
        RandomQueryKind.ANYTHING -> repository.dao.queryUnmarkedIds()
        RandomQueryKind.SCREENSHOTS -> repository.dao.queryUnmarkedIdsByType(2)
        RandomQueryKind.PHOTOS -> repository.dao.queryUnmarkedIdsByType(0)
        RandomQueryKind.VIDEOS -> repository.dao.queryUnmarkedIdsByType(1)
    }
    // The sample draws only from unmarked ids of the chosen kind.
    val photos = repository.sampleRandomPhotos(
        ids = unmarkedIds,
        limit = limit
    )
    return Album(type = AlbumType.RANDOM, title = "Random", photos = photos, key = 2L)
}
