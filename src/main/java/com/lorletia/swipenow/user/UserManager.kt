/*
 * Keeps the user's VIP and freeze status in a StateFlow, loaded from a private SharedPreferences
 * file when the object is built and written back after each change. Builds marked debuggable force
 * VIP on and skip all status writes. Other first-run flags, the privacy agreement and the delete
 * totals are read and written straight through to the same preferences on every access, with no
 * in-memory copy. The privacy agreement is also exposed as a flow that follows preference changes.
 */
package com.lorletia.swipenow.user

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import com.lorletia.swipenow.domain.AlbumType
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.update

class UserManager(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * True when the manifest marks the app debuggable; then load() returns a VIP state without
     * reading prefs, setVip() always stores true, and persist() writes nothing.
     */
    private val forcePro = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** VIP 与冷冻状态。 */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<UserState> = _state.asStateFlow()

    /** [hasAgreedPrivacyPolicy] as a flow: the stored value, then every change to it. */
    val agreementStatus: Flow<Boolean> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_PRIVACY_AGREED) trySend(hasAgreedPrivacyPolicy)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener is registered before the current value is sent, so a change landing between
        // the two still reaches the collector, possibly as a repeated value.
        send(hasAgreedPrivacyPolicy)
        // Suspends until the collector cancels, then removes the listener so prefs stops calling
        // into a closed channel.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /** No accounts here: a guest is a user who entered without photo access. */
    val isGuestMode: Boolean
        get() = skippedPhotoPermission

    /**
     * Checks forcePro directly as well, so it reports true in debuggable builds whatever the
     * stored state holds.
     */
    fun isVip(): Boolean = forcePro || _state.value.isVip

    val freezeEndTimeMs: Long?
        get() = _state.value.freezeEndTimeMs

    fun remainingFreezeSeconds(): Int = 0

    fun clearFreeze() {
        _state.update { it.copy(isFreeze = false, freezeEndTimeMs = null) }
        persist()
    }

    /** 冷冻已停用，此处不做任何处理。 */
    fun applyFreezeAfterDelete() {
    }

    fun checkVip(type: AlbumType): Boolean = true

    fun setVip(vip: Boolean) {
        // For example, setVip(false) in a debuggable build still yields isVip = true.
        val effectiveVip = if (forcePro) true else vip
        // Turning VIP on also clears any freeze; turning it off leaves the current freeze fields
        // unchanged.
        _state.update { current ->
            current.copy(
                isVip = effectiveVip,
                isFreeze = if (effectiveVip) false else current.isFreeze,
                freezeEndTimeMs = if (effectiveVip) null else current.freezeEndTimeMs,
            )
        }
        persist()
    }

    private fun load(): UserState {
        if (forcePro) return UserState(isVip = true, isFreeze = false, freezeEndTimeMs = null)
        // Stored freeze keys are deleted on every load, so the loaded state always has isFreeze
        // false and no end time.
        prefs.edit()
            .remove(KEY_IS_FREEZE)
            .remove(KEY_FREEZE_END)
            .apply()
        return UserState(
            isVip = prefs.getBoolean(KEY_IS_VIP, false),
            isFreeze = false,
            freezeEndTimeMs = null,
        )
    }

    private fun persist() {
        if (forcePro) return
        val s = _state.value
        // Only isVip is saved; the freeze keys are removed instead, so freeze fields exist only in
        // memory. apply() writes asynchronously.
        prefs.edit().apply {
            putBoolean(KEY_IS_VIP, s.isVip)
            remove(KEY_IS_FREEZE)
            remove(KEY_FREEZE_END)
            apply()
        }
    }

    // ── 持久化 key ───────────────────────

    var isNotFirstGuide: Boolean
        get() = prefs.getBoolean(KEY_IS_NOT_FIRST_GUIDE, false)
        set(v) = prefs.edit().putBoolean(KEY_IS_NOT_FIRST_GUIDE, v).apply()

    var isNotFirstUseApp: Boolean
        get() = prefs.getBoolean(KEY_IS_NOT_FIRST_USE_APP, false)
        set(v) = prefs.edit().putBoolean(KEY_IS_NOT_FIRST_USE_APP, v).apply()

    /**
     * Each set fires the listener inside agreementStatus, which then emits the new value.
     */
    var hasAgreedPrivacyPolicy: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_AGREED, false)
        set(v) = prefs.edit().putBoolean(KEY_PRIVACY_AGREED, v).apply()

    /**
     * Also read by isGuestMode.
     */
    var skippedPhotoPermission: Boolean
        get() = prefs.getBoolean(KEY_SKIPPED_PHOTO_PERM, false)
        set(v) = prefs.edit().putBoolean(KEY_SKIPPED_PHOTO_PERM, v).apply()

    var isNotFirstUserOnThisDay: Boolean
        get() = prefs.getBoolean(KEY_IS_NOT_FIRST_ON_THIS_DAY, false)
        set(v) = prefs.edit().putBoolean(KEY_IS_NOT_FIRST_ON_THIS_DAY, v).apply()

    var totalDeleteNumber: Int
        get() = prefs.getInt(KEY_TOTAL_DELETE_NUM, 0)
        set(v) = prefs.edit().putInt(KEY_TOTAL_DELETE_NUM, v).apply()

    var totalDeleteSize: Long
        get() = prefs.getLong(KEY_TOTAL_DELETE_SIZE, 0L)
        set(v) = prefs.edit().putLong(KEY_TOTAL_DELETE_SIZE, v).apply()

    var firstSyncCollections: Boolean
        get() = prefs.getBoolean(KEY_FIRST_SYNC_COLLECTIONS, false)
        set(v) = prefs.edit().putBoolean(KEY_FIRST_SYNC_COLLECTIONS, v).apply()

    /** 累计删除数量与体积。 */
    fun recordDeleteStats(deletedCount: Int, deletedBytes: Long) {
        // Returns early only when both inputs are non-positive. For example, (0, 500) adds 0 to
        // the count and 500 to the size, while (3, -10) adds 3 and 0.
        if (deletedCount <= 0 && deletedBytes <= 0L) return
        // Each += reads through the getter and writes back through the setter's apply().
        totalDeleteNumber += deletedCount
        totalDeleteSize += deletedBytes.coerceAtLeast(0L)
    }

    companion object {
        /**
         * Name of the private SharedPreferences file holding every key below.
         */
        private const val PREFS = "swipenow_user"
        private const val KEY_IS_VIP = "isVip"
        private const val KEY_IS_FREEZE = "isFreeze"
        private const val KEY_FREEZE_END = "freezeEndTime"

        private const val KEY_IS_NOT_FIRST_GUIDE = "isNotFirstGuide"
        private const val KEY_IS_NOT_FIRST_USE_APP = "isNotFirstUseApp"
        private const val KEY_PRIVACY_AGREED = "hasAgreedPrivacyPolicy"
        private const val KEY_SKIPPED_PHOTO_PERM = "skippedPhotoPermission"
        private const val KEY_IS_NOT_FIRST_ON_THIS_DAY = "isNotFirstUserOnThisDay"
        private const val KEY_TOTAL_DELETE_NUM = "totalDeleteNumber"
        private const val KEY_TOTAL_DELETE_SIZE = "totalDeleteSize"
        private const val KEY_FIRST_SYNC_COLLECTIONS = "firstSyncCollections"
    }
}
