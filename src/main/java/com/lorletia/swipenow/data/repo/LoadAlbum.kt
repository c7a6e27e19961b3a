package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.data.db.PhotoEntity
import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.toItem
import java.util.Calendar

/** type/key 별 앨범 조회. */
internal class LoadAlbum(
    private val type: AlbumType,
    private val title: String,
    private val repository: PhotoRepository,
    private val key: Long,
) {
    suspend operator fun invoke(): Album {
        val entities: List<PhotoEntity> = when (type) {
            AlbumType.RECENTS -> {
                // 최근 7일(초 단위)
                val cutoff = System.currentTimeMillis() / 1000L - 604800L
                // 604800 is 7 × 24 × 3600 seconds.
                repository.dao.queryRecents(cutoff)
            }
            AlbumType.TODAY -> {
                // key 3 은 오늘 날짜, 그 외는 yyyyMMdd 형식
                val today = Calendar.getInstance()
                val (year, month, day) = if (key == 3L) {
                    // Calendar.MONTH is 0-based, so +1 makes both branches give months 1–12.
                    Triple(
                        today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH) + 1,
                        today.get(Calendar.DAY_OF_MONTH),
                    )
                } else {
                    // The first digits are the year, the middle two the month and the last two the
                    // day.
                    Triple((key / 10000L).toInt(), (key % 10000L / 100L).toInt(), (key % 100L).toInt())
                }
                repository.dao.queryOnThisDay(year, month, day)
            }
            AlbumType.MONTH -> {
                // key 는 yyyyMM 형식
                val year = (key / 100L).toInt()
                val month = (key % 100L).toInt()
                repository.dao.queryMonth(year, month)
            }
            // RANDOM returns early with its own items and key; only the title is replaced.
            AlbumType.RANDOM -> return repository.loadRandom().copy(title = title)
        }
        // A RECENTS album always gets key 1, whatever key was passed in.
        return Album(
            type = type,
            title = title,
            photos = entities.map { it.toItem() },
            key = if (type == AlbumType.RECENTS) 1L else key,
        )
    }
}
