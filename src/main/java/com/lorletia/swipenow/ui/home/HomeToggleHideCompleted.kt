/*
 * Zero-argument action that forwards the user manager, VIP opener, view model, menu-open flag and
 * UI state to toggleHideCompleted, fitting any () -> Unit slot.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorletia.swipenow.user.UserManager

internal class HomeToggleHideCompleted(
    private val userManager: UserManager,
    private val onOpenVip: () -> Unit,
    private val viewModel: HomeViewModel,
    private val menuOpen: MutableState<Boolean>,
    private val state: State<HomeUiState>,
) : () -> Unit {
    override fun invoke() {
        toggleHideCompleted(userManager, onOpenVip, viewModel, menuOpen, state)
    }
}
