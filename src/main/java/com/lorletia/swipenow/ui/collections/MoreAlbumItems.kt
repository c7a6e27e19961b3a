/*
 * Draws one row of the extra-albums list for a lazy list index and gives it a pin action that
 * reads and writes the pinned and more states and then calls onChanged. The row is marked last
 * only when its album equals the final element of more, not of items, so the two lists are
 * compared by equals.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import kotlinx.coroutines.CoroutineScope

// LazyListScope.items(list)м—җ л„ҳкё°лҠ” н•ӯлӘ© лһҢлӢӨлЎң, лҚ” ліҙкё° м•ЁлІ” н•ң мӨ„мқ„ к·ёлҰҪлӢҲлӢӨ.
internal class MoreAlbumItems(
    private val items: List<UserAlbum>,
    private val coroutineScope: CoroutineScope,
    private val repo: CollectionRepository,
    private val pinned: MutableState<List<UserAlbum>>,
    private val more: MutableState<List<UserAlbum>>,
    private val onChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; items[index] throws otherwise.
        val album = items[index]
        // л§Ҳм§Җл§ү н•ӯлӘ©мқҙ м•„лӢҲл©ҙ true
        val notLast = album != more.value.last()
        // Keyed on every input, so a new PinAlbumAction is built whenever one changes, including a
        // new onChanged lambda instance; otherwise the same action is kept across recompositions.
        val action = remember(coroutineScope, repo, album, pinned, more, onChanged) {
            PinAlbumAction(
                scope = coroutineScope,
                repo = repo,
                album = album,
                onChanged = onChanged,
                pinned = pinned,
                more = more,
            )
        }
        MoreAlbumRow(album, notLast, action)
    }
}
