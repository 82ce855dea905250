/*
 * Removes a lifecycle observer when the Compose effect returning this result ends.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class UssdAutomationObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect's keys change or it leaves composition, ending lifecycle events to
        // the observer.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
