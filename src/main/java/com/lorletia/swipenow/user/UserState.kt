/*
 * Immutable snapshot of VIP and freeze status that UserManager replaces through copy() inside its
 * StateFlow.
 */
package com.lorletia.swipenow.user

data class UserState(
    val isVip: Boolean = false,
    val isFreeze: Boolean? = false,
    val freezeEndTimeMs: Long? = null,
)
