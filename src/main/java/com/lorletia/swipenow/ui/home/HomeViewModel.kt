/*
 * Keeps the home screen's album list in one StateFlow of HomeUiState, fed by a PhotoRepository.
 * refresh runs the full pipeline: a quick album load, pruning and reconciling against MediaStore,
 * then an optional full index scan with throttled progress updates. reloadAlbumsOnly only
 * re-queries albums. Library changes, album-mark changes, onResume and both setters all lead into
 * one of these two paths. loadAlbums reads sort and hideCompletedMonths from the current state, so
 * the setters write state before reloading.
 */
package com.lorletia.swipenow.ui.home

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorletia.swipenow.data.repo.PhotoRepository
import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.SortType
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repo: PhotoRepository,
    private val recentsTitle: String,
    private val randomTitle: String,
    private val todayTitle: String,
    private val monthTitle: (Int, Int) -> String,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * Tracks only the latest refresh. Each refresh cancels the previous one, so an older pipeline
     * stops writing albums or the indexing flag. Jobs launched by reloadAlbumsOnly are not tracked
     * here.
     */
    private var refreshJob: Job? = null
    /**
     * Permission snapshot taken at construction and updated on each onResume. onResume compares
     * against it to detect a newly granted permission.
     */
    private var hadPhotoPermission = repo.hasPhotoPermission()

    init {
        refresh(forceScan = true)
        // 系统库发生改变时自动刷新；400ms 防抖避免连续变化触发多次刷新
        viewModelScope.launch {
            // drop(1) ignores the first value collected, so only later changes refresh.
            // collectLatest only cancels the quick call to refresh. Overlapping refreshes are cut
            // off by refreshJob instead.
            repo.libraryChanged
                .drop(1)
                .debounce(400L)
                .collectLatest { refresh(forceScan = false) }
        }
        // 相册标记变化时仅重载相册；120ms 防抖
        viewModelScope.launch {
            repo.albumMarksChanged
                .drop(1)
                .debounce(120L)
                .collectLatest { reloadAlbumsOnly() }
        }
    }

    /**
     * 刷新相册列表与索引。
     * - [forceScan] 为真时一定扫描。
     * - 否则：仅当索引为空或 MediaStore 可访问数量多于索引数量时扫描。
     */
    fun refresh(forceScan: Boolean = false) {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // 先用当前索引快速出一版，避免首页一直空白
            _state.update { it.copy(albums = loadAlbums(), indexing = forceScan || repo.indexedCount() == 0) }
            if (repo.pruneRecentsDeletedFromMediaStore() > 0) {
                _state.update { s -> s.copy(albums = loadAlbums()) }
            }

            repo.reconcileWithMediaStore().let { (pruned, added) ->
                if (pruned > 0 || added > 0) _state.update { it.copy(albums = loadAlbums()) }
            }

            val mediaStoreTotal = repo.accessibleMediaStoreCount()
            val indexedTotal = repo.indexedCount()
            // When not forced, a scan runs only if the index is empty or MediaStore has more
            // items. For example, 1250 accessible against 1200 indexed scans, while 1200 against
            // 1250 does not.
            val needFullScan = if (!forceScan) {
                indexedTotal == 0 || mediaStoreTotal > indexedTotal
            } else {
                true
            }
            if (!needFullScan) {
                _state.update { it.copy(indexing = false) }
                return@launch
            }

            _state.update { it.copy(indexing = true) }
            var lastAlbumUiAt = 0L
            // With the 350 ms interval, progress at t=1000 updates the UI, t=1200 is skipped and
            // t=1400 updates. A callback whose first two values are both 0 always passes and
            // clears indexing.
            repo.ensureIndexed(true) { done, added, _, _ ->
                // 扫描中按最小间隔节流刷新相册；前两项进度都为 0 时视为扫描结束，总是刷新
                val stillScanning = done != 0 || added != 0
                val now = SystemClock.elapsedRealtime()
                if (stillScanning && now - lastAlbumUiAt < UI_REFRESH_MIN_INTERVAL_MS) return@ensureIndexed
                lastAlbumUiAt = now
                _state.update {
                    it.copy(
                        indexing = stillScanning,
                        albums = loadAlbums(),
                    )
                }
            }
            // This reload after ensureIndexed returns covers a last progress callback that was
            // throttled or never came.
            val albums = loadAlbums()
            _state.update {
                it.copy(
                    indexing = false,
                    albums = albums,
                )
            }
        }
    }

    /** 仅重载相册，不跑 MediaStore 扫描 */
    fun reloadAlbumsOnly() {
        // Not tied to refreshJob, so it can run alongside a refresh; whichever finishes last sets
        // albums.
        viewModelScope.launch {
            _state.update { it.copy(albums = loadAlbums()) }
        }
    }

    /** 回到前台时调用：按权限与索引状态决定全量刷新或仅重载相册 */
    fun onResume() {
        val has = repo.hasPhotoPermission()
        // regained is true only on a change from no permission to permission since the last
        // snapshot.
        val regained = has && !hadPhotoPermission
        hadPhotoPermission = has
        if (!has) {
            // 无权限：仅重载相册
            reloadAlbumsOnly()
            return
        }
        if (regained) {
            // 照片权限刚恢复：触发一次全量扫描以恢复索引
            refresh(forceScan = true)
            return
        }
        // 已有权限：若索引为空，触发一次全量扫以恢复；否则仅快速重载相册
        viewModelScope.launch {
            if (repo.indexedCount() == 0) {
                refresh(forceScan = true)
            } else {
                reloadAlbumsOnly()
            }
        }
    }

    private suspend fun loadAlbums(): List<Album> {
        val raw = repo.loadHomeAlbums(
            _state.value.sort,
            0,
            500,
            recentsTitle,
            randomTitle,
            todayTitle,
            monthTitle,
        )
        // 开启隐藏时去掉已完成的年月分类
        return if (!_state.value.hideCompletedMonths) {
            raw
        } else {
            // Keeps every album that is not a month album, and month albums only while they are
            // not completed.
            raw.filter { it.type != AlbumType.MONTH || !it.isCompleted }
        }
    }

    /** 切换分类排序方式并重载 */
    fun setSort(sort: SortType) {
        // Setting the same value returns early, so no extra refresh is started.
        if (sort == _state.value.sort) return
        _state.update { it.copy(sort = sort) }
        refresh(forceScan = false)
    }

    /** 切换隐藏已完成月份分类并重载 */
    fun setHideCompletedMonths(hide: Boolean) {
        if (hide == _state.value.hideCompletedMonths) return
        _state.update { it.copy(hideCompletedMonths = hide) }
        refresh(forceScan = false)
    }

    companion object {
        private const val UI_REFRESH_MIN_INTERVAL_MS = 350L

        fun factory(
            context: Context,
            repo: PhotoRepository,
            recentsTitle: String,
            randomTitle: String,
            todayTitle: String,
            monthTitle: (Int, Int) -> String,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked: create always builds a HomeViewModel from the captured
            // arguments.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                HomeViewModel(repo, recentsTitle, randomTitle, todayTitle, monthTitle) as T
        }
    }
}
