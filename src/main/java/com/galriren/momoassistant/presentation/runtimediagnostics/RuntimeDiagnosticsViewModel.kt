package com.galriren.momoassistant.presentation.runtimediagnostics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galriren.momoassistant.runtime.v2.RuntimeDiagnostics

/** Miroir du journal en mémoire des appels API et étapes de bootstrap (plus récents en tête). */
class RuntimeDiagnosticsViewModel(
    private val runtimeDiagnostics: RuntimeDiagnostics
) : ViewModel() {
    val uiState = runtimeDiagnostics.entries

    fun clear() = runtimeDiagnostics.clear()
}

class RuntimeDiagnosticsViewModelFactory(
    private val runtimeDiagnostics: RuntimeDiagnostics
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(RuntimeDiagnosticsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return RuntimeDiagnosticsViewModel(runtimeDiagnostics) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
