package com.lorletia.swipenow.user

/**
 * User-visible paid/freeze behavior is disabled.
 */
object MonetizationPolicy {
    /**
     * Compile-time constants are inlined at use sites, so changing them needs callers recompiled.
     */
    const val SHOW_VIP_ENTRY = false
    const val FEATURE_GATE_ENABLED = false
    const val FREEZE_ENABLED = false
}
