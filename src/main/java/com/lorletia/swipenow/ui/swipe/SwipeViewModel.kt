/*
 * Runs one photo-swiping session. It loads an album from PhotoRepository, puts already-marked
 * photos first, and publishes a SwipeUiState flow that moves through the SWIPING, CONFIRM and
 * COMPLETE phases. Each user action first changes the in-memory state synchronously, then queues
 * the matching repository write through writeInOrder, so the screen never waits on storage.
 * UserManager gates swiping through checkVip, freezing the state with a countdown when it fails,
 * and it receives the delete statistics at the end. A RANDOM album loads nothing at start and
 * waits for startRandom, and it is left out of finalizeKept.
 */
package com.lorletia.swipenow.ui.swipe

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorletia.swipenow.data.media.MediaFavoriteHelper
import com.lorletia.swipenow.data.repo.PhotoRepository
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.PhotoItem
import com.lorletia.swipenow.domain.RandomQueryKind
import com.lorletia.swipenow.user.UserManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SwipeViewModel(
    private val repo: PhotoRepository,
    private val userManager: UserManager,
    typeName: String,
    private val key: Long,
    private val titleFallback: String,
) : ViewModel() {

    /**
     * A name that matches no AlbumType constant falls back to RECENTS instead of throwing from the
     * constructor.
     */
    private val albumType: AlbumType = runCatching {
        AlbumType.valueOf(typeName)
    }.getOrDefault(AlbumType.RECENTS)

    /**
     * The state starts with the fallback title and the parsed type, so the screen has both before
     * load finishes.
     */
    private val _state = MutableStateFlow(
        SwipeUiState(
            title = titleFallback,
            albumType = albumType,
        ),
    )
    val state: StateFlow<SwipeUiState> = _state.asStateFlow()

    /** Mark writes run one at a time in the order they were made, so a late mark can't undo a finalize. */
    private val writes = Mutex()

    /**
     * The block runs after the caller returns, so the UI state already reflects the change while
     * storage catches up. Queued writes run in viewModelScope and are cancelled with it when the
     * ViewModel is cleared.
     */
    private fun writeInOrder(block: suspend () -> Unit) {
        viewModelScope.launch { writes.withLock { block() } }
    }

    init {
        // Runs once per ViewModel instance; no other method calls load.
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // Sets the loading flag and clears one-shot flags and video progress before any branch
            // below fills in the result.
            _state.update {
                it.copy(
                    isLoading = true,
                    phase = SwipePhase.SWIPING,
                    emptyMode = SwipeEmptyMode.NONE,
                    openMemoryLane = false,
                    handlingWelcome = false,
                    videoProgress = 0f,
                )
            }
            try {
                // RANDOM shows the query picker instead of photos. A failing availability query
                // becomes null, so the picker must cope with a missing value.
                if (albumType == AlbumType.RANDOM) {
                    val availability = runCatching { repo.randomPickerAvailability() }.getOrNull()
                    _state.update {
                        it.copy(
                            isLoading = false,
                            title = titleFallback,
                            albumType = AlbumType.RANDOM,
                            photos = emptyList(),
                            emptyMode = SwipeEmptyMode.RANDOM_PICKER,
                            randomPickerAvailability = availability,
                        )
                    }
                    return@launch
                }
                // A throw here, or in any later step, lands in the catch block below.
                val album = repo.loadAlbum(albumType, key, titleFallback)
                // sortedBy is stable, so each group keeps its order. For example, [unmarked A,
                // kept B, deleted C] becomes [B, C, A], and sessionStart is 2.
                val sorted = sortMarkedFirst(album.photos)
                // First photo not yet marked; -1 when every photo already has a mark.
                val sessionStart = sorted.indexOfFirst { it.deleted == null }

                // Without VIP the photos still load, but the state is frozen with the remaining
                // countdown. The index is clamped to 0 when every photo is already marked.
                if (!userManager.checkVip(album.type)) {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            title = album.title,
                            albumType = album.type,
                            photos = sorted,
                            index = sessionStart.coerceAtLeast(0),
                            sessionStartIndex = sessionStart.coerceAtLeast(0),
                            frozen = true,
                            freezeRemainSeconds = userManager.remainingFreezeSeconds(),
                        )
                    }
                    return@launch
                }

                // The day flag is set before the state changes, so the welcome appears once per
                // day. This check runs before the empty check, so an empty TODAY album still gets
                // the welcome; onTodayWelcomeSwipeNow handles that case.
                if (albumType == AlbumType.TODAY && !userManager.isNotFirstUserOnThisDay) {
                    userManager.isNotFirstUserOnThisDay = true
                    _state.update {
                        it.copy(
                            isLoading = false,
                            title = album.title,
                            albumType = album.type,
                            photos = sorted,
                            index = sessionStart.coerceAtLeast(0),
                            sessionStartIndex = sessionStart.coerceAtLeast(0),
                            emptyMode = SwipeEmptyMode.TODAY_WELCOME,
                        )
                    }
                    return@launch
                }

                // An empty album shows the empty screen for its type; any type other than RECENTS
                // and TODAY uses the RECENTS screen.
                if (sorted.isEmpty()) {
                    val mode = when (albumType) {
                        AlbumType.RECENTS -> SwipeEmptyMode.RECENTS_EMPTY
                        AlbumType.TODAY -> SwipeEmptyMode.TODAY_EMPTY
                        else -> SwipeEmptyMode.RECENTS_EMPTY
                    }
                    _state.update {
                        it.copy(
                            isLoading = false,
                            title = album.title,
                            albumType = album.type,
                            photos = emptyList(),
                            emptyMode = mode,
                        )
                    }
                    return@launch
                }

                // Every photo is already marked, so the session goes straight to CONFIRM. Setting
                // sessionStartIndex to size means recall finds no mark inside this session,
                // because indexOfLast is always below size.
                if (sessionStart < 0) {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            title = album.title,
                            albumType = album.type,
                            photos = sorted,
                            index = sorted.lastIndex.coerceAtLeast(0),
                            sessionStartIndex = sorted.size,
                            phase = SwipePhase.CONFIRM,
                            emptyMode = SwipeEmptyMode.NONE,
                        )
                    }
                    return@launch
                }

                // Normal case: swiping starts at the first unmarked photo.
                _state.update {
                    it.copy(
                        isLoading = false,
                        title = album.title,
                        albumType = album.type,
                        photos = sorted,
                        index = sessionStart,
                        sessionStartIndex = sessionStart,
                        phase = SwipePhase.SWIPING,
                        emptyMode = SwipeEmptyMode.NONE,
                    )
                }
            } catch (_: Throwable) {
                // Any failure shows the RECENTS empty screen whatever the album type, and the
                // previous title and albumType stay in place.
                _state.update {
                    it.copy(
                        isLoading = false,
                        photos = emptyList(),
                        emptyMode = SwipeEmptyMode.RECENTS_EMPTY,
                    )
                }
            }
        }
    }

    /**
     * Unlike load, this skips the VIP check and the marked-first sort. It starts at index 0 and
     * replaces the loaded title with titleFallback.
     */
    fun startRandom(kind: RandomQueryKind) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            try {
                val album = repo.loadRandom(kind).copy(title = titleFallback)
                val photos = album.photos
                _state.update {
                    it.copy(
                        isLoading = false,
                        title = album.title,
                        albumType = AlbumType.RANDOM,
                        photos = photos,
                        index = 0,
                        sessionStartIndex = 0,
                        phase = SwipePhase.SWIPING,
                        emptyMode = if (photos.isEmpty()) SwipeEmptyMode.RANDOM_EMPTY else SwipeEmptyMode.NONE,
                    )
                }
            } catch (_: Throwable) {
                _state.update {
                    it.copy(isLoading = false, photos = emptyList(), emptyMode = SwipeEmptyMode.RANDOM_EMPTY)
                }
            }
        }
    }

    @Deprecated("Use startRandom(RandomQueryKind)")
    fun startRandomAnything() {
        startRandom(RandomQueryKind.ANYTHING)
    }

    /**
     * Leaves the welcome screen. With no photos it asks the UI to open the memory lane instead;
     * otherwise it picks the same start point that load would have picked.
     */
    fun onTodayWelcomeSwipeNow() {
        val photos = _state.value.photos
        val start = photos.indexOfFirst { it.deleted == null }
        if (photos.isEmpty()) {
            _state.update {
                it.copy(
                    openMemoryLane = true,
                    handlingWelcome = true,
                )
            }
            return
        }
        _state.update {
            if (start < 0) {
                it.copy(emptyMode = SwipeEmptyMode.NONE, phase = SwipePhase.CONFIRM, index = photos.lastIndex.coerceAtLeast(0), sessionStartIndex = photos.size)
            } else {
                it.copy(
                    emptyMode = SwipeEmptyMode.NONE,
                    phase = SwipePhase.SWIPING,
                    index = start,
                    sessionStartIndex = start,
                )
            }
        }
    }

    /**
     * Call this after the UI has acted on openMemoryLane, so the one-shot navigation does not fire
     * again.
     */
    fun consumeOpenMemoryLane() {
        _state.update { it.copy(openMemoryLane = false, handlingWelcome = false) }
    }

    fun requestOpenMemoryLane() {
        _state.update { it.copy(openMemoryLane = true, handlingWelcome = false) }
    }

    fun setVideoProgress(progress: Float) {
        // Clamps the value, so 1.3 becomes 1 and -0.2 becomes 0.
        _state.update { it.copy(videoProgress = progress.coerceIn(0f, 1f)) }
    }

    /**
     * Returns true only when a swipe was recorded. It is refused while frozen, outside SWIPING, or
     * when the index has no photo. For example, with 3 photos at index 2, nextIndex is 3, so the
     * phase becomes CONFIRM and the index stays at 2.
     */
    fun tryAct(keep: Boolean): Boolean {
        if (!userManager.checkVip(albumType)) {
            _state.update {
                it.copy(frozen = true, freezeRemainSeconds = userManager.remainingFreezeSeconds())
            }
            return false
        }
        val current = _state.value
        if (current.phase != SwipePhase.SWIPING) return false
        val photo = current.photos.getOrNull(current.index) ?: return false
        // A previous finish flag on any photo is cleared from the whole list, both in memory and
        // in the repository, before the new mark is written.
        val hasFinished = current.photos.any { it.isFinished == true }
        val updated = if (hasFinished) {
            current.photos.map {
                it.copy(isFinished = null)
            }
        } else {
            current.photos
        }.toMutableList()
        // deleted true means marked for deletion, and false means kept.
        updated[current.index] = updated[current.index].copy(deleted = !keep)
        val nextIndex = current.index + 1
        _state.update {
            if (nextIndex >= updated.size) {
                it.copy(
                    photos = updated,
                    index = updated.lastIndex.coerceAtLeast(0),
                    phase = SwipePhase.CONFIRM,
                    videoProgress = 0f,
                )
            } else {
                it.copy(photos = updated, index = nextIndex, videoProgress = 0f)
            }
        }
        // resetFinished receives the IDs from the list as it was before this swipe. runCatching
        // swallows write failures, while the in-memory mark stays.
        writeInOrder {
            if (hasFinished) {
                runCatching { repo.resetFinished(current.photos.map { it.mediaId }) }
            }
            runCatching { repo.markSwipe(photo.mediaId, keep) }
        }
        return true
    }

    /**
     * Undoes the latest mark, but never one made before sessionStartIndex. With sessionStart 2 and
     * marks at 0 to 3, repeated calls undo 3, then 2, and then stop because index 1 is below 2. It
     * also brings the session back from CONFIRM to SWIPING.
     */
    fun recall() {
        val state = _state.value
        if (!state.canRecall) return
        val targetIndex = state.photos.indexOfLast { it.deleted != null }
        if (targetIndex < state.sessionStartIndex) return
        val undone = state.photos[targetIndex]
        val updated = state.photos.toMutableList()
        updated[targetIndex] = undone.copy(deleted = null)
        _state.update {
            it.copy(photos = updated, index = targetIndex, phase = SwipePhase.SWIPING, videoProgress = 0f)
        }
        writeInOrder {
            runCatching { repo.undoMark(undone.mediaId) }
        }
    }

    /**
     * Flips a mark in CONFIRM: a photo marked for deletion becomes kept, and a kept or unmarked
     * photo becomes marked for deletion.
     */
    fun toggleConfirmMark(mediaId: Long) {
        val state = _state.value
        if (state.phase != SwipePhase.CONFIRM) return
        val index = state.photos.indexOfFirst { it.mediaId == mediaId }
        if (index < 0) return
        val isDelete = state.photos[index].deleted == true
        setConfirmMark(mediaId, keep = isDelete)
    }

    fun setConfirmMark(mediaId: Long, keep: Boolean) {
        val state = _state.value
        if (state.phase != SwipePhase.CONFIRM) return
        val index = state.photos.indexOfFirst { it.mediaId == mediaId }
        if (index < 0) return
        val photo = state.photos[index]
        val newDeleted = !keep
        // Returns without a write when the photo already has the requested mark.
        if (photo.deleted == newDeleted) return
        val updated = state.photos.toMutableList()
        updated[index] = photo.copy(deleted = newDeleted)
        _state.update { it.copy(photos = updated) }
        writeInOrder {
            runCatching { repo.markSwipe(mediaId, keep) }
        }
    }

    /**
     * Covers only photos currently marked for deletion; kept and unmarked photos are excluded.
     */
    fun pendingDeleteUris(): List<Uri> =
        _state.value.photos.filter { it.deleted == true }.map { photo -> MediaFavoriteHelper.mediaUri(photo) }

    fun pendingDeleteIds(): List<Long> =
        _state.value.photos.filter { it.deleted == true }.map { it.mediaId }

    /**
     * The photo list is read inside the lock, so every mark queued before this call is already
     * reflected. onDone runs even when finalizeKept fails.
     */
    fun commitAllPreserved(onDone: () -> Unit) {
        writeInOrder {
            val photos = _state.value.photos
            if (albumType != AlbumType.RANDOM) {
                runCatching { repo.finalizeKept(photos) }
            }
            onDone()
        }
    }

    /**
     * Both repository calls share one runCatching, so if removeByIds throws, finalizeKept is
     * skipped. The freeze applies only when something was deleted, but stats are recorded even
     * when the count is zero. A null fileSize counts as 0, so sizes 1000 and null sum to 1000.
     * Afterwards the state keeps only the photos not marked for deletion, and the phase is
     * COMPLETE.
     */
    fun onMediaDeleteSucceeded(onDone: () -> Unit = {}) {
        writeInOrder {
            val photos = _state.value.photos
            val deleted = photos.filter { it.deleted == true }
            val kept = photos.filter { it.deleted != true }
            val deletedSize = deleted.sumOf { it.fileSize ?: 0L }
            runCatching {
                repo.removeByIds(deleted.map { it.mediaId })
                if (albumType != AlbumType.RANDOM) {
                    repo.finalizeKept(kept)
                }
            }
            if (deleted.isNotEmpty()) {
                userManager.applyFreezeAfterDelete()
            }
            userManager.recordDeleteStats(deleted.size, deletedSize)
            val welcome = albumType == AlbumType.RECENTS && deleted.isEmpty()
            _state.update {
                it.copy(
                    photos = kept,
                    phase = SwipePhase.COMPLETE,
                    sessionDeletedCount = deleted.size,
                    sessionPreservedCount = kept.size,
                    sessionReleasedBytes = deletedSize,
                    totalAppReleasedBytes = userManager.totalDeleteSize,
                )
            }
            onDone()
        }
    }

    /**
     * Clears the freeze in UserManager as well as in the UI state, so the next checkVip call is
     * evaluated afresh.
     */
    fun onFreezeExpired() {
        userManager.clearFreeze()
        _state.update { it.copy(frozen = false) }
    }

    companion object {
        /**
         * Lets the caller pass the constructor arguments, since the default provider cannot supply
         * them.
         */
        fun factory(
            repo: PhotoRepository,
            userManager: UserManager,
            typeName: String,
            key: Long,
            titleFallback: String,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // modelClass is ignored and the cast is unchecked, so this factory must only be
                // asked for SwipeViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    SwipeViewModel(repo, userManager, typeName, key, titleFallback) as T
            }

        // Already-marked photos come before unmarked ones.
        private fun sortMarkedFirst(photos: List<PhotoItem>): List<PhotoItem> =
            photos.sortedBy { if (it.deleted != null) 0 else 1 }
    }
}
