/*
 * Builds the home screen as a composable lambda. It shows a header row with the title, a menu
 * button and an optional settings button, then a scanning note, then a lazy list. The list holds a
 * recents/random pair, a today card and then month cards, all picked from homeState's albums. The
 * shared menuOpen state decides whether the sort popup shows: the menu button sets it true, and
 * the popup's dismiss and both handler builders receive it. selectSort and toggleHideCompleted
 * close the menu first and then check VIP before they touch the view model.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorletia.swipenow.R
import com.lorletia.swipenow.domain.Album
import com.lorletia.swipenow.domain.AlbumType
import com.lorletia.swipenow.domain.SortType
import com.lorletia.swipenow.ui.theme.snBrandFont
import com.lorletia.swipenow.user.UserManager

@Composable
internal fun homeRouteContent(
    isVip: Boolean,
    homeState: State<HomeUiState>,
    userManager: UserManager,
    onOpenVip: () -> Unit,
    viewModel: HomeViewModel,
    showChinaSettings: Boolean,
    onOpenAlbum: (Long, String) -> Unit,
    onOpenMemoryLane: () -> Unit,
    onOpenSettings: (() -> Unit)?,
    menuOpen: MutableState<Boolean>,
): @Composable () -> Unit {
    // The UI comes back as a lambda instead of being emitted here, so homeState.value and
    // menuOpen.value are read each time the lambda composes, and it recomposes when they change.
    return (@Composable {
        // The Box stacks the sort popup, drawn after the Column, on top of the screen content.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title all the width the icon buttons leave, which
                    // pushes those buttons to the row's end.
                    Text(
                        text = stringResource(R.string.swipenow),
                        color = Color.Black,
                        fontFamily = snBrandFont,
                        fontSize = 27.sp,
                        fontWeight = FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                    )
                    // This button only opens the menu; closing is left to the popup's callbacks
                    // and the two handlers.
                    IconButton(onClick = { menuOpen.value = true }) {
                        HomeRouteIconMenu()
                    }
                    if (showChinaSettings) {
                        // onOpenSettings may be null, and then a tap does nothing.
                        IconButton(onClick = { onOpenSettings?.invoke() }) {
                            HomeRouteSettingsIcon()
                        }
                    }
                }

                // Until the first index is built every card counts 0 photos, so home says it is scanning.
                if (homeState.value.indexing) {
                    Text(
                        text = stringResource(R.string.scanning_photos),
                        color = Color.Gray,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }

                // The albums are read once per composition, and every section below filters this
                // same list.
                val albums = homeState.value.albums

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // firstOrNull uses only the first album of each type, so a duplicate RECENTS
                    // or RANDOM album is ignored.
                    val recentAlbum = albums.firstOrNull { a -> a.type == AlbumType.RECENTS }
                    val randomAlbum = albums.firstOrNull { a -> a.type == AlbumType.RANDOM }
                    // The pair row is shown when either album exists, so HomeRecentsRandomRow may get
                    // one null argument.
                    if (recentAlbum != null || randomAlbum != null) {
                        // The fixed keys "pair" and "today" keep these items stable across
                        // updates. The builder returns a function that is then called with the
                        // item scope.
                        item(key = "pair") {
                            HomeRecentsRandomRow(recentAlbum, onOpenAlbum, randomAlbum)(this)
                        }
                    }

                    val today = albums.firstOrNull { a -> a.type == AlbumType.TODAY }
                    if (today != null) {
                        item(key = "today") {
                            HomeTodayCard(today, userManager, onOpenMemoryLane, onOpenAlbum)(this)
                        }
                    }

                    // filter keeps the MONTH albums in the order they have in the list, so the
                    // cards follow that order.
                    val monthAlbums = albums.filter { a -> a.type == AlbumType.MONTH }
                    // Month keys carry an "m-" prefix so they cannot clash with "pair" or "today";
                    // an album whose key is 5 gets "m-5".
                    items(
                        monthAlbums.size,
                        key = HomeItemKey({ _, a -> "m-${(a as Album).key}" }, monthAlbums),
                        contentType = HomeItemContentType(monthAlbums),
                    ) { index ->
                        HomeItemContent(monthAlbums, onOpenAlbum)(this, index)
                    }
                }
            }

            // The popup is composed only while menuOpen is true, so setting it false removes the
            // popup.
            if (menuOpen.value) {
                val state = homeState.value
                HomeSortMenuPopup(
                    selected = state.sort,
                    hideCompletedMonths = state.hideCompletedMonths,
                    isVip = isVip,
                    onDismiss = { menuOpen.value = false },
                    onSelectSort = HomeSortSelect(userManager, onOpenVip, viewModel, menuOpen, homeState),
                    onToggleHideCompleted = HomeToggleHideCompleted(userManager, onOpenVip, viewModel, menuOpen, homeState),
                    endInset = if (showChinaSettings) 48.dp else 0.dp,
                )
            }
        }
    })
}

// Sort choices are VIP-only; non-VIP users are sent to the VIP screen instead.
internal fun selectSort(
    userManager: UserManager,
    onOpenVip: () -> Unit,
    viewModel: HomeViewModel,
    menuOpen: MutableState<Boolean>,
    homeState: State<HomeUiState>,
    sort: SortType,
) {
    // The menu closes on every pick, including a repeat of the current sort or a pick by a non-VIP
    // user.
    menuOpen.value = false
    // Picking the sort already in use is a no-op even for non-VIP users, so it never opens the VIP
    // screen.
    if (sort == homeState.value.sort) {
        return
    }
    if (!userManager.isVip()) {
        onOpenVip()
        return
    }
    viewModel.setSort(sort)
}

/**
 * Flips whether completed months are hidden. Unlike selectSort, there is no no-op case, so every
 * non-VIP tap opens the VIP screen.
 */
internal fun toggleHideCompleted(
    userManager: UserManager,
    onOpenVip: () -> Unit,
    viewModel: HomeViewModel,
    menuOpen: MutableState<Boolean>,
    homeState: State<HomeUiState>,
) {
    menuOpen.value = false
    if (!userManager.isVip()) {
        onOpenVip()
        return
    }
    // The new value is the opposite of the current UI state: if hideCompletedMonths is true, false
    // is sent.
    viewModel.setHideCompletedMonths(!homeState.value.hideCompletedMonths)
}
