/*
 * Creates a folder under the public Pictures directory, re-syncs collections, then pins a
 * case-insensitive title match or inserts a pinned, locally created collection row.
 */
package com.lorletia.swipenow.data.repo

import android.os.Environment
import com.lorletia.swipenow.data.db.CollectionEntity
import java.io.File

/** 사용자가 지정한 이름으로 새 앨범 폴더를 만들고 고정한다. */
suspend fun CollectionRepository.createAlbum(title: String): Boolean {
    val name = title.trim()
    if (name.isEmpty()) return false
    // runCatching turns any exception from storage access into false.
    val ok = runCatching {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            name,
        )
        // mkdirs returns false when the folder already exists, so an existing name also makes this
        // return false.
        dir.mkdirs()
    }.getOrDefault(false)
    if (!ok) return false
    // 동기화 후 같은 이름(대소문자 무시)의 컬렉션이 있으면 고정하고, 없으면 새로 삽입한다.
    syncFromMediaStore()
    val existing = dao.all().firstOrNull { it.title.equals(name, ignoreCase = true) }
    if (existing != null) pin(existing.bucketId)
    else {
        val id = CollectionRepository.folderBucketId(Environment.DIRECTORY_PICTURES, name)
        dao.upsert(
            CollectionEntity(
                id,
                name,
                0,
                true,
                System.currentTimeMillis(),
                isLocalCreated = true,
            ),
        )
    }
    return true
}
