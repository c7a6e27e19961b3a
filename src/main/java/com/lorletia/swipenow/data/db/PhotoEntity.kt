package com.lorletia.swipenow.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields after scanTime have defaults (null, or false for excluded), so a row can be built from
 * scan data alone. The swipe mark [deleted] is the markType column and [scanTime] the scanGen
 * column the DAO's queries read.
 */
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey val mediaId: Long,
    val uriString: String,
    val createTime: Long,
    val updateTime: Long,
    val year: Int,
    val month: Int,
    val day: Int,
    val type: Int,
    @ColumnInfo(name = "scanGen") val scanTime: Long,
    @ColumnInfo(name = "markType") val deleted: Boolean? = null,
    val markTime: Long? = null,
    val fileSize: Long? = null,
    val fileName: String? = null,
    val isFinished: Boolean? = null,
    val finishedTime: Long? = null,
    val durationMs: Long? = null,
    val mimeType: String? = null,
    /** MediaStore BUCKET_ID of the folder holding the item. */
    val bucketId: String? = null,
    val excluded: Boolean = false
)
