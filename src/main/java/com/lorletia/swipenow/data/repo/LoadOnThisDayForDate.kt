package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.toItem

suspend fun PhotoRepository.onThisDayAlbum(year: Int, month: Int, day: Int, title: String): Album {
    val items = dao.queryOnThisDay(year, month, day).map { it.toItem() }
    // The key packs the date as year × 10000 + month × 100 + day, so month 7, day 4 ends in 0704.
    val key = year * 10000L + month * 100L + day
    return Album(type = AlbumType.TODAY, title = title, photos = items, key = key)
}
