/*
 * Hosts the home screen. It collects the view model's and the user manager's state and keeps the
 * menu's open flag. It calls viewModel.onResume on every lifecycle resume, then hands everything
 * to homeRouteContent.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lorletia.swipenow.BuildConfig
import com.lorletia.swipenow.user.UserManager

/**
 * Home: the album list with its sort menu. [HomeViewModel.onResume] runs on every resume, so access
 * granted or revoked in system settings and library changes while away are picked up.
 */
@Composable
fun HomeRoute(
    viewModel: HomeViewModel,
    userManager: UserManager,
    onStartSession: (Long, String) -> Unit,
    onVipClick: () -> Unit,
    onMemoryTimeline: () -> Unit,
    onOpenSettings: (() -> Unit)? = null,
) {
    val homeState = viewModel.state.collectAsState()
    // Collected so the menu's VIP badges follow a VIP change; isVip() also covers forced VIP.
    val userState = userManager.state.collectAsState()
    val menuOpen = remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and view model, so a change to either registers a fresh observer; the
    // disposable returned is built from the same owner and observer.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.onResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HomeRouteObserverDisposable(lifecycleOwner, observer)
    }
    // homeRouteContent returns a composable, which is invoked immediately with the gathered state
    // and callbacks.
    homeRouteContent(
        isVip = userState.value.isVip || userManager.isVip(),
        homeState = homeState,
        userManager = userManager,
        onOpenVip = onVipClick,
        viewModel = viewModel,
        // The settings button belongs to the China flavor.
        showChinaSettings = BuildConfig.FLAVOR == "china",
        onOpenAlbum = onStartSession,
        onOpenMemoryLane = onMemoryTimeline,
        onOpenSettings = onOpenSettings,
        menuOpen = menuOpen,
    )()
}
