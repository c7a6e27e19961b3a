package com.lorletia.swipenow.data.db

// 照片标记字段的精简投影。
data class PhotoSwipeMark(
    val mediaId: Long,
    val deleted: Boolean?,
    val markTime: Long?,
    val isFinished: Boolean?,
    val finishedTime: Long?
)
