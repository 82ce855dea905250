/*
 * Wraps a lifecycle owner and its observer as a Compose effect result that detaches the observer
 * on disposal.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AccessibilityObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or restarts.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
