/*
 * Immutable value pairing two Int resource ids with an animation asset name.
 */
package com.lorletia.swipenow.ui.guide

internal data class GuidePage(
    val titleRes: Int,
    val descRes: Int,
    val animationAsset: String,
)
