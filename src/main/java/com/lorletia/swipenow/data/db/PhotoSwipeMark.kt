/*
 * Read-only view over photos that renames the markType column back to deleted to match this
 * class's field.
 */
package com.lorletia.swipenow.data.db

import androidx.room.DatabaseView

// 照片标记字段的精简投影。
@DatabaseView(
    viewName = "photo_swipe_marks",
    value = "SELECT mediaId, markType AS deleted, markTime, isFinished, finishedTime FROM photos"
)
data class PhotoSwipeMark(
    val mediaId: Long,
    val deleted: Boolean?,
    val markTime: Long?,
    val isFinished: Boolean?,
    val finishedTime: Long?
)
