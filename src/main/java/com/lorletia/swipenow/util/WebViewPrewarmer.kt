/*
 * Warms the WebView engine at most once per process: a plain flag guards prewarm, which builds a
 * WebView on the application context and destroys it straight away.
 */
package com.lorletia.swipenow.util

import android.content.Context
import android.webkit.WebView

/**
 * Loads the WebView engine once per process before the first page needs it, so the privacy policy
 * page opens without the engine's start-up delay.
 */
object WebViewPrewarmer {
    private var warmed = false

    /** Main thread only. Later calls do nothing. */
    fun prewarm(context: Context) {
        if (warmed) return
        warmed = true
        // Building a throwaway WebView loads the engine; the instance itself is not kept.
        WebView(context.applicationContext).destroy()
    }
}
