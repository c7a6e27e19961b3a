/*
 * Sets an emoji tag on an album by bucketId, clears tagTarget, then reloads the sheet's pinned and
 * more lists.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.runtime.MutableState
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import kotlinx.coroutines.CoroutineScope

internal suspend fun setAlbumTagAndReload(
    repo: CollectionRepository, album: UserAlbum, emoji: String,
    tagTarget: MutableState<UserAlbum?>,
    scope: CoroutineScope, onChanged: () -> Unit,
    pinnedState: MutableState<List<UserAlbum>>,
    moreState: MutableState<List<UserAlbum>>,
) {
    repo.setTag(album.bucketId, emoji)
    // This runs only after setTag returns, so if setTag throws, tagTarget keeps the album.
    tagTarget.value = null
    reloadPhotoCollectionsSheet(scope, repo, onChanged, pinnedState, moreState)
}
