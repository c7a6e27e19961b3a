package com.lorletia.swipenow.ui.swipe

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.lorletia.swipenow.data.media.FavoriteWriteResult
import com.lorletia.swipenow.data.media.MediaFavoriteHelper
import com.lorletia.swipenow.data.repo.AlbumMembershipResult
import com.lorletia.swipenow.data.repo.CollectionRepository
import com.lorletia.swipenow.data.repo.UserAlbum
import com.lorletia.swipenow.data.repo.applyAlbumMembershipAfterConsent
import com.lorletia.swipenow.data.repo.setAlbumMembershipResult
import com.lorletia.swipenow.domain.PhotoItem
import com.lorletia.swipenow.ui.collections.PhotoCollectionsSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The organize track for the current item: favourite, the pinned albums (the one holding the item
 * selected; tapping another moves the item there, tapping the selected one takes it out) and
 * "More", which opens the collections sheet. Writes MediaStore refuses go through a write request.
 */
@Composable
fun SwipeOrganizeSection(photo: PhotoItem, collectionRepository: CollectionRepository, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Screen state is written on the main thread. The composition's own dispatcher need not be it
    // (a test host resumes effects on the IO thread that ran the query), and a state write from
    // another thread can be lost against a running composition.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    var pinned by remember { mutableStateOf(emptyList<UserAlbum>()) }
    var isFavorite by remember(photo.mediaId) { mutableStateOf(false) }
    var selectedBucketId by remember(photo.mediaId) { mutableStateOf<String?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    // What to do once the user answers the write request; true = allowed.
    var onConsent by remember { mutableStateOf<(suspend (Boolean) -> Unit)?>(null) }
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val action = onConsent ?: return@rememberLauncherForActivityResult
        onConsent = null
        scope.launch { action(result.resultCode == Activity.RESULT_OK) }
    }
    suspend fun refreshSelection() {
        selectedBucketId = collectionRepository.resolveSelectedBucketId(photo.mediaId, pinned)
    }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main.immediate) {
            collectionRepository.syncFromMediaStore()
            pinned = collectionRepository.pinned()
        }
    }
    LaunchedEffect(photo.mediaId) {
        withContext(Dispatchers.Main.immediate) { isFavorite = MediaFavoriteHelper.isFavorite(context, photo) }
    }
    LaunchedEffect(photo.mediaId, pinned) { withContext(Dispatchers.Main.immediate) { refreshSelection() } }

    SwipeOrganizeTrack(
        isFavorite = isFavorite,
        pinnedAlbums = pinned,
        selectedBucketId = selectedBucketId,
        onToggleFavorite = {
            val favorite = !isFavorite
            scope.launch {
                when (val result = MediaFavoriteHelper.setFavorite(context, photo, favorite)) {
                    FavoriteWriteResult.Success -> isFavorite = favorite
                    is FavoriteWriteResult.NeedsConsent -> {
                        onConsent = { allowed ->
                            isFavorite = if (allowed && MediaFavoriteHelper.applyFavoriteAfterConsent(context, photo, favorite)) {
                                favorite
                            } else {
                                MediaFavoriteHelper.favoriteAfterConsentDenied(context, photo)
                            }
                        }
                        consentLauncher.launch(result.request)
                    }
                    FavoriteWriteResult.Failed -> Unit
                }
            }
        },
        onToggleAlbum = { album, isAdd ->
            scope.launch {
                when (val result = collectionRepository.setAlbumMembershipResult(isAdd, photo, album)) {
                    AlbumMembershipResult.Success -> refreshSelection()
                    is AlbumMembershipResult.NeedsConsent -> {
                        onConsent = { allowed ->
                            if (allowed) collectionRepository.applyAlbumMembershipAfterConsent(photo, album, isAdd)
                            refreshSelection()
                        }
                        consentLauncher.launch(result.request)
                    }
                    AlbumMembershipResult.Failed -> Unit
                }
            }
        },
        onMore = { showSheet = true },
        modifier = modifier,
    )

    if (showSheet) {
        PhotoCollectionsSheet(
            repo = collectionRepository,
            onChanged = { scope.launch { pinned = collectionRepository.pinned() } },
            onDismiss = { showSheet = false },
        )
    }
}
