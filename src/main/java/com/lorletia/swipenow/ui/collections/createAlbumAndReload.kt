/*
 * Creates an album with the given name, hides the create flag, then reloads the sheet's pinned and
 * more lists.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.runtime.MutableState
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import com.lorletia.swipenow.data.repo.createAlbum
import kotlinx.coroutines.CoroutineScope

internal suspend fun createAlbumAndReload(
    repo: CollectionRepository, name: String, showCreate: MutableState<Boolean>,
    scope: CoroutineScope, onChanged: () -> Unit,
    pinnedState: MutableState<List<UserAlbum>>,
    moreState: MutableState<List<UserAlbum>>,
) {
    repo.createAlbum(name)
    // This runs only after createAlbum returns, so if createAlbum throws, showCreate stays true.
    showCreate.value = false
    reloadPhotoCollectionsSheet(scope, repo, onChanged, pinnedState, moreState)
}
