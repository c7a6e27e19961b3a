/*
 * Converts a stored PhotoEntity row into a domain PhotoItem, parsing its URI string into a Uri and
 * carrying the other fields across.
 */
package com.lorletia.swipenow.domain

import android.net.Uri
import com.lorletia.swipenow.data.db.PhotoEntity

fun PhotoEntity.toItem(): PhotoItem = PhotoItem(
    mediaId = mediaId,
    uri = Uri.parse(uriString),
    createTimeSec = createTime,
    year = year,
    month = month,
    day = day,
    type = type,
    deleted = deleted,
    isFinished = isFinished,
    fileName = fileName,
    durationMs = durationMs,
    fileSize = fileSize,
    mimeType = mimeType,
    bucketId = bucketId
)
