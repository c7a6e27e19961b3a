package com.lorletia.swipenow.data.repo

import android.net.Uri

/**
 * 整理结果：被标记删除的 URI 列表，以及删除数与保留数。
 */
data class FinalizeResult(
    val deleteUris: List<Uri>,
    val deletedCount: Int,
    val keptCount: Int,
)
