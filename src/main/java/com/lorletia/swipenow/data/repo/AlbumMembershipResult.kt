/*
 * Three-way result: success, failure, or an IntentSenderRequest the caller launches before the
 * after-consent step.
 */
package com.lorletia.swipenow.data.repo

import androidx.activity.result.IntentSenderRequest

sealed class AlbumMembershipResult {
    data object Success : AlbumMembershipResult()
    /**
     * Caller launches this, then calls applyAlbumMembershipAfterConsent.
     */
    data class NeedsConsent(val request: IntentSenderRequest) : AlbumMembershipResult()
    data object Failed : AlbumMembershipResult()
}
