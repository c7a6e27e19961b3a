/*
 * Pins an album by its bucketId and then reloads the sheet, so the pinned and more states show the
 * change.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.runtime.MutableState
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import kotlinx.coroutines.CoroutineScope

internal suspend fun pinAlbumAndReload(
    repo: CollectionRepository, album: UserAlbum, scope: CoroutineScope,
    onChanged: () -> Unit,
    pinnedState: MutableState<List<UserAlbum>>,
    moreState: MutableState<List<UserAlbum>>,
) {
    repo.pin(album.bucketId)
    // The reload runs only after pin returns, so it reads the updated pins.
    reloadPhotoCollectionsSheet(scope, repo, onChanged, pinnedState, moreState)
}
