package com.lorletia.swipenow.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields after scanTime are nullable with null defaults, so a row can be built from scan data
 * alone.
 */
@Entity(tableName = "photo")
data class PhotoEntity(
    @PrimaryKey val mediaId: Long,
    val uriString: String,
    val createTime: Long,
    val updateTime: Long,
    val year: Int,
    val month: Int,
    val day: Int,
    val type: Int,
    val scanTime: Long
    ,
    val deleted: Boolean? = null,
    val markTime: Long? = null,
    val fileSize: Long? = null,
    val fileName: String? = null,
    val isFinished: Boolean? = null,
    val finishedTime: Long? = null,
    val durationMs: Long? = null,
    val mimeType: String? = null
)
