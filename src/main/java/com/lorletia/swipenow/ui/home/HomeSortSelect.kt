/*
 * Adapts a sort choice into a selectSort call that also gets the user manager, VIP opener, view
 * model, menu-open flag and current UI state, usable wherever a (SortType) -> Unit fits.
 */
package com.lorletia.swipenow.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lorletia.swipenow.domain.SortType
import com.lorletia.swipenow.user.UserManager

internal class HomeSortSelect(
    private val userManager: UserManager,
    private val onOpenVip: () -> Unit,
    private val viewModel: HomeViewModel,
    private val menuOpen: MutableState<Boolean>,
    private val state: State<HomeUiState>,
) : (SortType) -> Unit {
    override fun invoke(sort: SortType) {
        selectSort(userManager, onOpenVip, viewModel, menuOpen, state, sort)
    }
}
