/*
 * A DisposableEffectResult that removes the given observer from the owner's lifecycle when the
 * effect is disposed.
 */
package com.lorletia.swipenow.ui.memorylane

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 释放时从生命周期上移除观察者
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
