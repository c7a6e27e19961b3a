/*
 * Unpins an album by its bucketId and then reloads the sheet, so the pinned and more states show
 * the change.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.runtime.MutableState
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import kotlinx.coroutines.CoroutineScope

internal suspend fun unpinAlbumAndReload(
    repo: CollectionRepository, album: UserAlbum, scope: CoroutineScope,
    onChanged: () -> Unit,
    pinnedState: MutableState<List<UserAlbum>>,
    moreState: MutableState<List<UserAlbum>>,
) {
    repo.unpin(album.bucketId)
    // The reload runs only after unpin returns, so the album shows as unpinned.
    reloadPhotoCollectionsSheet(scope, repo, onChanged, pinnedState, moreState)
}
