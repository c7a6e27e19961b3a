package com.lorletia.swipenow.data.repo

import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.SortType
import com.lorletia.swipenow.domain.toItem
import java.util.Calendar

suspend fun PhotoRepository.loadHomeAlbums(
    page: Int,
    recentsTitle: String,
    randomTitle: String,
    todayTitle: String,
    pageSize: Int,
    sort: SortType,
    monthTitle: (year: Int, month: Int) -> String
): List<Album> {
    val out = mutableListOf<Album>()

    val isSpecialPage = page == 0

    // On page 0, prepend the special albums.
    if (page == 0) {
        // Cutoff is seven days ago in epoch seconds (7 × 24 × 3600 = 604800).
        val recentsSec = System.currentTimeMillis() / 1000L - 7L * 24L * 3600L
        val recents = dao.queryRecents(recentsSec).map { it.toItem() }
        // Use row count (if a stats row exists); fall back to the item list otherwise.
        // Decide with stats: if the list is empty but every counted row is finished, report the album as fully finished;
        // otherwise count only items already marked as deleted.
        val stats = dao.queryRecentsStats(recentsSec)
        val total = stats?.count ?: recents.size
        val finishedCount = stats?.finished ?: 0
        // An empty list with every counted row finished means all recents were processed, so
        // report them all as done instead of zero.
        val looksAllFinished = recents.isEmpty() && total > 0 && finishedCount >= total
        val effectiveCount = if (looksAllFinished) total else recents.size
        val effectiveMarked = if (looksAllFinished) total else recents.count { it.deleted != null }
        val effectiveFinished = if (looksAllFinished) total else 0
        out += Album(
            type = AlbumType.RECENTS,
            title = recentsTitle,
            photos = recents,
            key = 1L,
            totalCount = effectiveCount,
            markedTotal = effectiveMarked,
            finishedTotal = effectiveFinished
        )

        // The random album is added without items or counts.
        out += Album(AlbumType.RANDOM, randomTitle, emptyList(), key = 2L)

        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so add 1 to get months 1–12.
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        val onThis = dao.queryOnThisDay(y, m, d).map { it.toItem() }
        out += Album(AlbumType.TODAY, todayTitle, onThis, key = 3L)
    }

    // The first page has three special albums (recents, random, today), so the monthly portion needs to account for that.
    val extraCount = if (isSpecialPage) 3 else 0
    val monthLimit = pageSize - extraCount
    // Page 0 gave three slots to special albums, so later pages shift back by 3. With pageSize 20,
    // page 0 reads 17 rows from offset 0 and page 1 reads 20 from offset 17.
    val monthOffset = ((page * pageSize) - (if (page > 0) 3 else 0)).coerceAtLeast(0)
    val monthRows = when (sort) {
        // One extra row lets the page still fill when the current month is skipped.
        SortType.LATEST -> dao.queryMonthGroupsDesc(monthLimit + 1, monthOffset)
        SortType.OLDEST -> dao.queryMonthGroupsAsc(monthLimit + 1, monthOffset)
        SortType.MOST -> dao.queryMonthGroupsMost(monthLimit + 1, monthOffset)
        SortType.FEWEST -> dao.queryMonthGroupsFewest(monthLimit + 1, monthOffset)
    }

    val now = Calendar.getInstance()
    val nowY = now.get(Calendar.YEAR)
    val nowM = now.get(Calendar.MONTH) + 1

    var added = 0
    for (row in monthRows) {
        // Skip the current month.
        if (row.year == nowY && row.month == nowM) continue
        // This check comes after the skip, so the current month never counts toward the limit.
        if (added >= monthLimit) break
        val cover = dao.queryMonthCover(row.year, row.month)?.toItem()
        val stats = dao.queryMonthStats(row.year, row.month)
        // The key is year × 100 + month, so it never equals the special keys 1–3.
        out += Album(
            type = AlbumType.MONTH,
            title = monthTitle(row.year, row.month),
            photos = listOfNotNull(cover),
            key = row.year.toLong() * 100L + row.month.toLong(),
            coverUri = cover?.uri,
            totalCount = stats?.count ?: row.count,
            markedTotal = stats?.marked ?: 0,
            finishedTotal = stats?.finished ?: 0
        )
        added++
    }
    return out
}
