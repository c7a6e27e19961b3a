/*
 * Room access to the collections table, keyed by bucketId. It lists pinned and unpinned albums,
 * looks one up by id or title, and syncs rows in bulk.
 */
package com.lorletia.swipenow.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CollectionDao {

    // Pinned collections, ordered by update time.
    @Query("SELECT * FROM collections WHERE isPin = 1 ORDER BY sortedTime DESC")
    suspend fun pinned(): List<CollectionEntity>

    @Query("SELECT * FROM collections WHERE isPin = 0 ORDER BY sortedTime DESC")
    suspend fun unpinned(): List<CollectionEntity>

    @Query("SELECT * FROM collections WHERE bucketId = :id LIMIT 1")
    suspend fun get(id: String): CollectionEntity?

    /**
     * Titles match ignoring case, as album titles are compared elsewhere.
     */
    @Query("SELECT * FROM collections WHERE title = :title COLLATE NOCASE LIMIT 1")
    suspend fun getByTitle(title: String): CollectionEntity?

    @Query("SELECT * FROM collections ORDER BY sortedTime DESC")
    suspend fun all(): List<CollectionEntity>

    /**
     * Removes every row whose bucketId is not in keep, so keep must name every collection to
     * retain.
     */
    @Query("DELETE FROM collections WHERE bucketId NOT IN (:keep)")
    suspend fun deleteMissing(keep: List<String>)

    // Upsert helpers
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CollectionEntity)

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so isPin, tag and every other
     * field come only from the objects passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CollectionEntity>)

    /**
     * Matches on bucketId and changes nothing if no row has it.
     */
    @Update
    suspend fun update(item: CollectionEntity)

    @Query("DELETE FROM collections WHERE bucketId = :id")
    suspend fun delete(id: String)
}
