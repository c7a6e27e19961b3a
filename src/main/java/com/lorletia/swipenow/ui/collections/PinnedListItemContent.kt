/*
 * Draws one row of a lazy list of pinned albums and lets the user drag it into a new place. All
 * rows share one dragged id and one vertical offset, and only the row whose id matches follows
 * that offset. During a drag the row moves inside workingState when the offset passes half a row
 * height, and the offset drops by the distance moved. onReorder gets the new order only when the
 * drag ends.
 */
package com.lorletia.swipenow.ui.collections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer

import com.lorletia.swipenow.data.repo.UserAlbum

import kotlin.math.roundToInt

internal class PinnedListItemContent(
    val items: List<UserAlbum>,
    val onTag: (UserAlbum) -> Unit,
    val onUnpin: (UserAlbum) -> Unit,
    val workingState: MutableState<List<UserAlbum>>,
    val rowPx: Float,
    val onReorder: (List<UserAlbum>) -> Unit,
    val draggingIdState: MutableState<String?>,
    val dragOffsetYState: MutableFloatState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // 핵심: “지금 손가락이 잡고 있는 아이템”을 이 id 하나로 판단
        var dragId by draggingIdState
        val isDragging = dragId == item.bucketId
        val maxIndex = workingState.value.lastIndex

        PinnedAlbumRow(
            modifier = Modifier
                .zIndex(if (isDragging) 1f else 0f)
                // Only the grabbed row follows the drag offset, lifted with a shadow.
                .graphicsLayer(PinnedItemLayer(isDragging, dragOffsetYState)),
            album = item,
            showDivider = index < maxIndex && !isDragging,
            onTag = { onTag(item) },
            onUnpin = { onUnpin(item) },
            onDrag = { dyPx ->
                // 어떤 아이템이든 드래그 시작 → 잡은 아이템의 id를 공유 상태로 세팅
                if (dragId == null) {
                    // The first drag event of a gesture claims the shared id, so no other row can
                    // take the drag until it is cleared.
                    dragId = item.bucketId
                    // 새 제스처 시작할 때만 리셋
                    dragOffsetYState.floatValue = 0f
                }

                // wrapper 기준 오프셋에 누적
                dragOffsetYState.floatValue = dragOffsetYState.floatValue + dyPx

                // --- wrapper의 offset을 보고 reorder ---
                val idxNow = workingState.value.indexOfFirst { it.bucketId == item.bucketId }
                if (idxNow < 0) return@PinnedAlbumRow

                val rawSteps = (dragOffsetYState.floatValue / rowPx).roundToInt()
                val targetIdx = (idxNow + rawSteps).coerceIn(0, workingState.value.lastIndex)

                if (targetIdx != idxNow) {
                    // This runs once the rounded offset passes half a row. For example, with rowPx
                    // 100, an offset of 160 from slot 1 targets slot 3, and the target is clamped
                    // to the list ends.
                    val list = workingState.value.toMutableList()
                    list.add(targetIdx, list.removeAt(idxNow))
                    workingState.value = list

                    // Taking off the distance moved keeps the row under the finger in its new
                    // slot. For example, 160 minus 2 × 100 leaves -40.
                    val moved = targetIdx - idxNow
                    dragOffsetYState.floatValue = dragOffsetYState.floatValue - moved * rowPx
                }
            },
            onDragEnd = {
                if (dragId != null) {
                    dragId = null
                    dragOffsetYState.floatValue = 0f
                    // This runs once per gesture, after the id is cleared, with the order built up
                    // during the drag.
                    onReorder(workingState.value)
                }
            }
        )
    }
}
