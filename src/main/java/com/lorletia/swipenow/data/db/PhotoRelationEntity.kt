/*
 * Links each photo by mediaId to one collection bucket and keeps an optional original relative
 * path; the bucket column is indexed for the DAO's delete-by-collection query.
 */
package com.lorletia.swipenow.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "photo_relation",
    indices = [Index("collection_bucket_id")]
)
data class PhotoRelationEntity(
    @PrimaryKey @ColumnInfo(name = "media_id") val mediaId: Long,
    @ColumnInfo(name = "collection_bucket_id") val collectionBucketId: String,
    @ColumnInfo(name = "original_relative_path") val originalRelativePath: String? = null
)
