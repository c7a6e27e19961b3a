/*
 * Keeps per-media favorite flags in private shared preferences, keyed by the media id's decimal
 * string. Whether a key exists marks an explicit choice, apart from its boolean value. Removing
 * the key returns the item to having no recorded choice.
 */
package com.lorletia.swipenow.data.media

import android.content.Context

/**
 * 사용자가 명시한 즐겨찾기 상태를 media id 기준으로 기억합니다.
 */
internal object LocalFavoriteStore {
    private const val PREFS = "swipenow_favorites"

    /**
     * Checks only whether the key exists, so a stored false still counts as explicit.
     */
    fun hasExplicit(context: Context, mediaId: Long): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(mediaId.toString())

    fun isFavorite(context: Context, mediaId: Long): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(mediaId.toString(), false)

    fun setFavorite(context: Context, mediaId: Long, favorite: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(mediaId.toString(), favorite)
            .apply()
    }

    fun clearExplicit(context: Context, mediaId: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(mediaId.toString())
            .apply()
    }
}
