package com.lorletia.swipenow.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * bucketId is the primary key, and every REPLACE upsert overwrites the whole row stored under it.
 */
@Entity(tableName = "collections")
data class CollectionEntity(
    @PrimaryKey val bucketId: String,
    val title: String,
    val count: Int = 0,
    val isPin: Boolean = false,
    val sortedTime: Long = 0L,
    // For smart albums, keep a non-renamable key.
    val tag: String? = null,
    // True only for albums created locally by our app.
    val isLocalCreated: Boolean = false
)
