/*
 * Room queries over the photos table that feed monthly browsing, recent-items views, unmarked
 * picking, on-this-day memories and rescan cleanup. Many reads filter on excluded = 0 and drop
 * type 3 rows, so a count and a list agree only when they share these filters. Rows are written
 * whole through upsertAll and pruned by comparing their scanGen with the current generation. Two
 * queries read the separate photo_swipe_marks table.
 */
package com.lorletia.swipenow.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PhotoDao {

    // ===== 评分统计（按月 / 最近更新）=====
    @Query("SELECT COUNT(*) AS count, SUM(CASE WHEN markType IS NOT NULL THEN 1 ELSE 0 END) AS marked, SUM(CASE WHEN isFinished = 1 THEN 1 ELSE 0 END) AS finished FROM photos WHERE excluded = 0 AND type != 3 AND year = :year AND month = :month")
    suspend fun queryMonthStats(year: Int, month: Int): MonthStatsRow

    /**
     * COUNT(*) always yields one row, but SUM over no rows is NULL. When nothing matches, the
     * result is count 0 with marked and finished null. The test createTime >= beginSec includes
     * the boundary.
     */
    @Query("SELECT COUNT(*) AS count, SUM(CASE WHEN markType IS NOT NULL THEN 1 ELSE 0 END) AS marked, SUM(CASE WHEN isFinished = 1 THEN 1 ELSE 0 END) AS finished FROM photos WHERE excluded = 0 AND type != 3 AND createTime >= :beginSec")
    suspend fun queryRecentsStats(beginSec: Long): MonthStatsRow

    // ===== Random 模式查询（按 type 过滤）=====
    @Query("SELECT COUNT(*) FROM photos WHERE excluded = 0 AND markType IS NULL AND type != 3")
    suspend fun countRandomUnmarked(): Int

    @Query("SELECT COUNT(*) FROM photos WHERE excluded = 0 AND markType IS NULL AND type = :type")
    suspend fun countRandomUnmarkedByType(type: Int): Int

    @Query("SELECT * FROM photos WHERE excluded = 0 AND markType IS NULL AND type = 3 ORDER BY createTime DESC LIMIT :limit")
    suspend fun queryRandomUnmarked(limit: Int): List<PhotoEntity>

    @Query("SELECT * FROM photos WHERE excluded = 0 AND markType IS NULL AND type = :type ORDER BY createTime DESC LIMIT :limit")
    suspend fun queryRandomUnmarkedByType(type: Int, limit: Int): List<PhotoEntity>

    /**
     * Returns only ids, in no set order, so a caller can pick among all unmarked rows without
     * loading them.
     */
    @Query("SELECT mediaId FROM photos WHERE excluded = 0 AND markType IS NULL AND type != 3")
    suspend fun queryUnmarkedIds(): List<Long>

    @Query("SELECT mediaId FROM photos WHERE excluded = 0 AND markType IS NULL AND type = :type")
    suspend fun queryUnmarkedIdsByType(type: Int): List<Long>

    @Suppress("unused")
    @Deprecated("Use queryRandomUnmarked")
    @Query("SELECT * FROM photos WHERE excluded = 0 AND markType IS NULL AND type = 3 ORDER BY createTime DESC LIMIT :limit")
    suspend fun queryRandom(limit: Int): List<PhotoEntity>

    // ===== 按月分组查询 =====
    @Query("SELECT year, month, COUNT(*) AS count, MAX(createTime) AS createTime FROM photos WHERE excluded = 0 AND type != 3 GROUP BY year, month ORDER BY createTime DESC LIMIT :limit OFFSET :offset")
    suspend fun queryMonthGroupsDesc(limit: Int, offset: Int): List<MonthGroupRow>

    /**
     * Each group's createTime is the newest item time in that month, and the groups are ordered by
     * it. LIMIT and OFFSET page them: limit 20 with offset 40 gives the 41st to 60th groups, if
     * they exist.
     */
    @Query("SELECT year, month, COUNT(*) AS count, MAX(createTime) AS createTime FROM photos WHERE excluded = 0 AND type != 3 GROUP BY year, month ORDER BY createTime ASC LIMIT :limit OFFSET :offset")
    suspend fun queryMonthGroupsAsc(limit: Int, offset: Int): List<MonthGroupRow>

    /**
     * Months with the most items come first; equal counts fall back to the newer month.
     */
    @Query("SELECT year, month, COUNT(*) AS count, MAX(createTime) AS createTime FROM photos WHERE excluded = 0 AND type != 3 GROUP BY year, month ORDER BY count DESC, createTime DESC LIMIT :limit OFFSET :offset")
    suspend fun queryMonthGroupsMost(limit: Int, offset: Int): List<MonthGroupRow>

    /**
     * Fewest first, but ties still put the newer month first.
     */
    @Query("SELECT year, month, COUNT(*) AS count, MAX(createTime) AS createTime FROM photos WHERE excluded = 0 AND type != 3 GROUP BY year, month ORDER BY count ASC, createTime DESC LIMIT :limit OFFSET :offset")
    suspend fun queryMonthGroupsFewest(limit: Int, offset: Int): List<MonthGroupRow>

    /**
     * Counts distinct year-month pairs under the same filters as the group queries, which gives
     * the total for paging.
     */
    @Query("SELECT COUNT(*) FROM (SELECT year, month FROM photos WHERE excluded = 0 AND type != 3 GROUP BY year, month)")
    suspend fun monthGroupCount(): Int

    @Query("SELECT * FROM photos WHERE excluded = 0 AND type != 3 AND year = :year AND month = :month ORDER BY createTime DESC")
    suspend fun queryMonth(year: Int, month: Int): List<PhotoEntity>

    /**
     * Newest item of the month, or null when the month has none.
     */
    @Query("SELECT * FROM photos WHERE excluded = 0 AND type != 3 AND year = :year AND month = :month ORDER BY createTime DESC LIMIT 1")
    suspend fun queryMonthCover(year: Int, month: Int): PhotoEntity?

    @Query("SELECT COUNT(*) FROM photos WHERE excluded = 0 AND type != 3 AND year = :year AND month = :month")
    suspend fun countByYearMonth(year: Int, month: Int): Int

    // ===== 查询 =====
    @Query("SELECT * FROM photos WHERE excluded = 0 AND type != 3 AND createTime >= :beginSec ORDER BY createTime DESC")
    suspend fun queryRecents(beginSec: Long): List<PhotoEntity>

    /**
     * Reads by id without the excluded filter, so excluded rows come back too.
     */
    @Query("SELECT * FROM photos WHERE mediaId = :mediaId LIMIT 1")
    suspend fun get(mediaId: Long): PhotoEntity?

    // 按 id 列表取出
    @Query("SELECT * FROM photos WHERE mediaId IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<PhotoEntity>

    // ===== 批量插入 / 删除 =====
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<PhotoEntity>)

    /**
     * Matches on the primary key and leaves the table unchanged if no row has it.
     */
    @Update
    suspend fun update(item: PhotoEntity)

    @Query("DELETE FROM photos WHERE mediaId IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Removes rows stamped with an older scan generation and returns how many were deleted. With
     * scanGen 5, rows at 4 or below go and rows at 5 stay, so current rows must be re-stamped
     * before this runs.
     */
    @Query("DELETE FROM photos WHERE scanGen < :scanGen")
    suspend fun deleteOlderThanScan(scanGen: Long): Int

    // 只清理旧代的非视频数据。
    @Query("DELETE FROM photos WHERE scanGen < :scanGen AND type != 3")
    suspend fun deleteOlderThanScanNonVideos(scanGen: Long): Int

    // 只清理旧代的视频数据。
    @Query("DELETE FROM photos WHERE scanGen < :scanGen AND type = 3")
    suspend fun deleteOlderThanScanVideos(scanGen: Long): Int

    /**
     * Newest first; unlike get, it skips excluded rows and type 3.
     */
    @Query("SELECT mediaId FROM photos WHERE excluded = 0 AND type != 3 ORDER BY createTime DESC")
    suspend fun allIds(): List<Long>

    /**
     * Reads the separate photo_swipe_marks table, not photos.
     */
    @Query("SELECT * FROM photo_swipe_marks")
    suspend fun allSwipeMarks(): List<PhotoSwipeMark>

    @Query("SELECT * FROM photo_swipe_marks WHERE mediaId IN (:ids)")
    suspend fun swipeMarksForIds(ids: List<Long>): List<PhotoSwipeMark>

    /**
     * Clears photos only; rows in photo_swipe_marks are left in place.
     */
    @Query("DELETE FROM photos")
    suspend fun deleteAll()

    /**
     * Returns the number of excluded rows removed.
     */
    @Query("DELETE FROM photos WHERE excluded = 1")
    suspend fun deleteInternalAlbumPlaceholders(): Int

    // Sum of grouped counts.
    @Query("SELECT SUM(count) FROM (SELECT COUNT(*) AS count FROM photos WHERE excluded = 0 AND type != 3 GROUP BY year, month)")
    suspend fun sumMonthGroupCounts(): Int?

    @Query("SELECT COUNT(*) FROM photos WHERE excluded = 0")
    suspend fun count(): Int

    /**
     * Counts a single type, so type 3 can be counted here, unlike in the month queries.
     */
    @Query("SELECT COUNT(*) FROM photos WHERE excluded = 0 AND type = :type")
    suspend fun countByType(type: Int): Int

    /**
     * Includes the current year, unlike countOnThisDay.
     */
    @Query("SELECT COUNT(*) FROM photos WHERE excluded = 0 AND type != 3 AND month = :month AND day = :day")
    suspend fun countByMonthDay(month: Int, day: Int): Int

    // '往年今日'：排除当前年份
    @Query(
        """
        SELECT *
        FROM photos
        WHERE excluded = 0 AND type != 3
          AND month = :month
          AND day = :day
          AND year != :notYear
        ORDER BY createTime DESC
        LIMIT 60
        """
    )
    /**
     * Returns at most the 60 newest rows, while countOnThisDay has no cap: with 75 matches, the
     * list holds 60 and the count is 75.
     */
    suspend fun queryOnThisDay(notYear: Int, month: Int, day: Int): List<PhotoEntity>

    @Query(
        """
        SELECT COUNT(*)
        FROM photos
        WHERE excluded = 0 AND type != 3
          AND month = :month AND day = :day AND year != :notYear
        """
    )
    suspend fun countOnThisDay(notYear: Int, month: Int, day: Int): Int

    @Query(
        """
        SELECT DISTINCT day
        FROM photos
        WHERE excluded = 0 AND type != 3
          AND month = :month AND year != :notYear
          AND day BETWEEN 1 AND 31
        ORDER BY day
        """
    )
    /**
     * Distinct days from 1 to 31, ascending, taken from every year except notYear.
     */
    suspend fun daysWithMemories(notYear: Int, month: Int): List<Int>

    @Query(
        """
        SELECT DISTINCT day
        FROM photos
        WHERE excluded = 0 AND type != 3
          AND month = :month AND year != :notYear
          AND day BETWEEN 1 AND 31
          AND rowid NOT IN (SELECT rowid FROM photos WHERE markType IS NULL)
        ORDER BY day
        """
    )
    /**
     * A row counts only when its markType is not null, because its rowid then falls outside the
     * unmarked set. A day is listed if any one of its rows in other years is marked.
     */
    suspend fun daysFinishedOnThisDay(notYear: Int, month: Int): List<Int>
}
