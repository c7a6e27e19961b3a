/*
 * Stores and removes links from photos to collection buckets, with one row per photo, which can be
 * cleared per photo or per collection.
 */
package com.lorletia.swipenow.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PhotoRelationDao {
    /**
     * Replaces any existing row with the same media_id.
     */
    @Upsert
    suspend fun upsert(row: PhotoRelationEntity)

    @Query("SELECT * FROM photo_relation WHERE media_id = :mediaId LIMIT 1")
    suspend fun getForPhoto(mediaId: Long): PhotoRelationEntity?

    @Query("SELECT * FROM photo_relation")
    suspend fun all(): List<PhotoRelationEntity>

    @Query("DELETE FROM photo_relation WHERE media_id = :mediaId")
    suspend fun deleteForPhoto(mediaId: Long)

    /**
     * Filters on the indexed collection_bucket_id column.
     */
    @Query("DELETE FROM photo_relation WHERE collection_bucket_id = :bucketId")
    suspend fun deleteForCollection(bucketId: String)
}
