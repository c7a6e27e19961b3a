/*
 * Favorite write outcome: done, awaiting user consent through the carried request, or failed.
 */
package com.lorletia.swipenow.data.media

import androidx.activity.result.IntentSenderRequest

sealed class FavoriteWriteResult {
    data object Success : FavoriteWriteResult()
    data class NeedsConsent(val request: IntentSenderRequest) : FavoriteWriteResult()
    data object Failed : FavoriteWriteResult()
}
