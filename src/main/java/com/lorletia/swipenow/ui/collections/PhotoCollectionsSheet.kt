/*
 * Shows a bottom sheet for managing the albums in a CollectionRepository: pinned albums that can
 * be reordered, tagged or unpinned, the remaining albums that a tap pins, and a dialog for
 * creating an album. The sheet holds both lists as MutableState, and reloadPhotoCollectionsSheet
 * refills them by reading both from the repository before assigning either. Row and dialog actions
 * launch unpinAlbumAndReload, reorderPinnedAndNotify, setAlbumTagAndReload or createAlbumAndReload
 * on the sheet's scope, passing in the list states. The tagTarget and showCreate states decide
 * which dialog is visible.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorletia.swipenow.R
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import com.lorletia.swipenow.ui.theme.snUiFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Height of every album row and of the create row; its pixel value is passed to the pinned items
 * as rowPx.
 */
private val ROW_HEIGHT = 56.dp
/**
 * Width of the Tag and Unpin targets revealed behind a swiped row; settleOffset gets half of it in
 * pixels along with the full width.
 */
private val ACTION_WIDTH = 80.dp

/** Reads the pinned and more lists again, then tells the caller that the albums changed. */
internal fun reloadPhotoCollectionsSheet(
    scope: CoroutineScope,
    repo: CollectionRepository,
    onChanged: () -> Unit,
    pinnedState: MutableState<List<UserAlbum>>,
    moreState: MutableState<List<UserAlbum>>,
) {
    scope.launch {
        // Both lists change in one step: an album in both at once would repeat a list key.
        val pinned = repo.pinned()
        val more = repo.unpinned()
        pinnedState.value = pinned
        moreState.value = more
        // The notification comes only after both assignments.
        onChanged()
    }
}

/**
 * The collections sheet the organize track's "More" opens: pinned albums (long-press the handle
 * and drag to reorder, swipe right for the emoji tag, left to unpin), more albums (tap to pin)
 * and creating an album.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoCollectionsSheet(repo: CollectionRepository, onChanged: () -> Unit, onDismiss: () -> Unit) {
    // The lists are written on the main thread, as in SwipeOrganizeSection.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // The sheet's copy of the pinned albums; PinnedListItemContent also receives it as
    // workingState.
    val pinned = remember { mutableStateOf(emptyList<UserAlbum>()) }
    val more = remember { mutableStateOf(emptyList<UserAlbum>()) }
    // Non-null while the emoji dialog is open for that album.
    val tagTarget = remember { mutableStateOf<UserAlbum?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    // Drag state shared by all pinned rows: a single id and a single vertical offset, so only one
    // row is tracked as dragging at a time.
    val draggingId = remember { mutableStateOf<String?>(null) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // Row height in pixels for the current density, handed to the pinned items together with the
    // drag state.
    val rowPx = with(LocalDensity.current) { ROW_HEIGHT.toPx() }
    // Opening changes nothing, so the first load does not notify; counts are the library's as it is now.
    LaunchedEffect(Unit) {
        // Runs before the reload inside the same effect, so the lists are read after the sync
        // finishes.
        repo.syncFromMediaStore()
        reloadPhotoCollectionsSheet(scope, repo, {}, pinned, more)
    }

    // skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item { SectionTitle(stringResource(R.string.pinned_albums)) }
            // Read once per LazyColumn content pass; key, content type and row content all use
            // this same list, so their indices line up.
            val pinnedList = pinned.value
            // Pinned rows, keyed by bucketId; the builder calls the composable that
            // PinnedListItemContent returns, passing it the item scope and index.
            items(
                pinnedList.size,
                key = PinnedListItemKey({ _, album -> (album as UserAlbum).bucketId }, pinnedList),
                contentType = PinnedListItemContentType(pinnedList),
            ) { index ->
                PinnedListItemContent(
                    items = pinnedList,
                    onTag = { tagTarget.value = it },
                    onUnpin = { scope.launch { unpinAlbumAndReload(repo, it, scope, onChanged, pinned, more) } },
                    workingState = pinned,
                    rowPx = rowPx,
                    onReorder = { scope.launch { reorderPinnedAndNotify(repo, it, onChanged) } },
                    draggingIdState = draggingId,
                    dragOffsetYState = dragOffsetY,
                )(this, index)
            }
            // The section title and the create row share one lazy item, so they always scroll
            // together; tapping the row opens the create dialog.
            item {
                SectionTitle(stringResource(R.string.more_albums))
                Row(
                    Modifier.fillMaxWidth().height(ROW_HEIGHT).clickable { showCreate.value = true }.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(painterResource(R.drawable.icon_add), null, Modifier.size(28.dp))
                    Text(stringResource(R.string.create_new_album), Modifier.padding(start = 12.dp), fontFamily = snUiFont)
                }
            }
            val moreList = more.value
            // Unpinned albums, also keyed by bucketId, with DefaultItemContentType, which yields
            // null for every album.
            items(
                moreList.size,
                key = ItemKeyFunction({ (it as UserAlbum).bucketId }, moreList),
                contentType = ItemContentTypeFunction(DefaultItemContentType, moreList),
            ) { index ->
                MoreAlbumItems(moreList, scope, repo, pinned, more, onChanged)(this, index)
            }
        }
    }

    // The dialog starts from the album's current tag or from empty text; dismissing clears
    // tagTarget, and confirming hands the emoji, tagTarget and both lists to setAlbumTagAndReload.
    tagTarget.value?.let { album ->
        TextInputDialog(
            title = stringResource(R.string.change_the_emoji_tag),
            message = stringResource(R.string.change_the_emoji_tag_for_s_so_you_can_quickly_identify_this_album, album.title),
            hint = stringResource(R.string.type_an_emoji),
            confirm = stringResource(R.string.save),
            initial = album.tag.orEmpty(),
            onDismiss = { tagTarget.value = null },
        ) { emoji -> scope.launch { setAlbumTagAndReload(repo, album, emoji, tagTarget, scope, onChanged, pinned, more) } }
    }
    // Create dialog: confirming passes the typed name and showCreate to createAlbumAndReload, and
    // dismissing hides it.
    if (showCreate.value) {
        TextInputDialog(
            title = stringResource(R.string.create_new_album),
            message = stringResource(R.string.albums_will_be_created_in_your_photo_gallery),
            hint = stringResource(R.string.album_name),
            confirm = stringResource(R.string.create),
            initial = "",
            onDismiss = { showCreate.value = false },
        ) { name -> scope.launch { createAlbumAndReload(repo, name, showCreate, scope, onChanged, pinned, more) } }
    }
}

/**
 * Draws the Tag and Unpin targets first and the opaque surface Row over them, so they are seen
 * only where offsetX slides the Row aside.
 */
@Composable
internal fun PinnedAlbumRow(
    modifier: Modifier,
    album: UserAlbum,
    showDivider: Boolean,
    onTag: () -> Unit,
    onUnpin: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Horizontal offset of the foreground in pixels, kept per row across recompositions.
    val offsetX = remember { Animatable(0f) }
    val actionPx = with(LocalDensity.current) { ACTION_WIDTH.toPx() }
    Box(modifier.fillMaxWidth().height(ROW_HEIGHT)) {
        // Swiping the row right shows Tag at its start, swiping it left shows Unpin at its end.
        RowAction(stringResource(R.string.tag), Modifier.align(Alignment.CenterStart)) {
            // The offset animation is launched, not awaited, so onTag runs at once.
            scope.launch { offsetX.animateOffsetToZero() }
            onTag()
        }
        RowAction(stringResource(R.string.unpin), Modifier.align(Alignment.CenterEnd)) {
            scope.launch { offsetX.animateOffsetToZero() }
            onUnpin()
        }
        Row(
            Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.surface)
                .pointerInput(Unit) {
                    // Each delta is consumed so other gesture handlers skip it, then passed to
                    // applyDrag with the action width; on release settleOffset gets half that
                    // width as well as the full width.
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { settleOffset(offsetX, actionPx / 2, actionPx) } },
                        onHorizontalDrag = { change, dx ->
                            change.consume()
                            scope.launch { applyDrag(offsetX, dx, actionPx) }
                        },
                    )
                }
                .clickable { scope.launch { offsetX.animateOffsetToZero() } }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AlbumLabel(album)
            Image(
                painterResource(R.drawable.icon_drag),
                null,
                Modifier.size(28.dp).pointerInput(Unit) { handleDragGestures(onDragEnd, onDrag) },
            )
        }
        if (showDivider) HorizontalDivider(Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
internal fun MoreAlbumRow(album: UserAlbum, notLast: Boolean, onPin: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(ROW_HEIGHT)) {
        Row(
            Modifier.fillMaxSize().clickable(onClick = onPin).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AlbumLabel(album)
            Image(painterResource(R.drawable.icon_add), null, Modifier.size(28.dp))
        }
        if (notLast) HorizontalDivider(Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun RowScope.AlbumLabel(album: UserAlbum) {
    val tag = album.tag
    // A non-blank tag replaces the album icon, as on the organize track's chips.
    if (!tag.isNullOrBlank()) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) { Text(tag, fontSize = 17.sp) }
    } else {
        Image(painterResource(R.drawable.icon_collection), null, Modifier.size(28.dp))
    }
    Column(Modifier.weight(1f).padding(start = 12.dp)) {
        Text(album.title, fontFamily = snUiFont, fontWeight = FontWeight.Medium, maxLines = 1)
        // The count is turned into a string before it is formatted into s_photos.
        Text(stringResource(R.string.s_photos, album.count.toString()), fontSize = 12.sp, fontFamily = snUiFont)
    }
}

@Composable
private fun RowAction(label: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.width(ACTION_WIDTH).fillMaxHeight().clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontFamily = snUiFont)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        fontFamily = snUiFont,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * value is seeded from initial only on first composition. The dialog never closes itself: confirm
 * hands over the text as typed, and hiding the dialog is left to the caller's state.
 */
@Composable
private fun TextInputDialog(
    title: String,
    message: String,
    hint: String,
    confirm: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(message)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(value, { value = it }, placeholder = { Text(hint) }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(value) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
