/*
 * Wraps an album pin as a no-argument callback. Each call launches a coroutine in the given scope
 * that pins the album and then reloads the pinned and more lists.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.runtime.MutableState
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PinAlbumAction(
    private val scope: CoroutineScope,
    private val repo: CollectionRepository,
    private val album: UserAlbum,
    private val onChanged: () -> Unit,
    private val pinned: MutableState<List<UserAlbum>>,
    private val more: MutableState<List<UserAlbum>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the pin and reload finish later.
        scope.launch { pinAlbumAndReload(repo, album, scope, onChanged, pinned, more) }
    }
}
