package com.galriren.momoassistant.presentation.runtimediagnostics

import androidx.compose.runtime.Composable

/**
 * Top-level value, so every caller shares one lambda instance.
 */
internal val runtimeDiagnosticsContent = @Composable {
    RuntimeDiagnosticsScreen()
}
