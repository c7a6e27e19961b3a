/*
 * Describes one photo or video with its creation date split into parts and optional file metadata.
 */
package com.lorletia.swipenow.domain

import android.net.Uri

data class PhotoItem(
    val mediaId: Long,
    val uri: Uri,
    val createTimeSec: Long,
    val year: Int,
    val month: Int,
    val day: Int,
    val type: Int, // 1 = video
    val deleted: Boolean? = null,
    val isFinished: Boolean? = null,
    val fileName: String? = null,
    val durationMs: Long? = null,
    val fileSize: Long? = null,
    val mimeType: String? = null,
    /** MediaStore BUCKET_ID of the folder holding the item. */
    val bucketId: String? = null
) {
    val isVideo: Boolean get() = type == 1
}
