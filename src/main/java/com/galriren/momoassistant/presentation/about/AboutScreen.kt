/*
 * Shows the app name, version and build channel, a button to open device health, and a button that
 * builds and shares a diagnostics ZIP. The export runs in a coroutine tied to this composition. It
 * builds the ZIP on IO, clears any earlier error, then shares the file. Any exception becomes a
 * message shown in red below the buttons. Icon and button content come from AboutScreenSlots.
 */
package com.galriren.momoassistant.presentation.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.R
import com.galriren.momoassistant.core.diagnostics.DiagnosticsExporter
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.core.version.VersionManager
import com.galriren.momoassistant.presentation.settings.AdminScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** À propos : version et canal, accès à la santé du terminal, export du rapport de diagnostic (ZIP). */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenDeviceHealth: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions; null means no error line is shown.
    val exportError = remember { mutableStateOf<String?>(null) }
    AdminScaffold(title = "À propos", onBack = onBack, navigationIcon = AboutScreenSlots.backIcon) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(context.getString(R.string.app_name), style = MaterialTheme.typography.headlineSmall, color = tgaWhite)
            Text(
                "Version ${VersionManager.info.versionName} · ${VersionManager.info.buildChannel.label}",
                color = tgaLime
            )
            OutlinedButton(
                onClick = onOpenDeviceHealth,
                modifier = Modifier.fillMaxWidth(),
                content = AboutScreenSlots.deviceHealthButtonContent
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        try {
                            // Only the ZIP build runs on IO; sharing resumes on the scope's own
                            // dispatcher.
                            val zip = withContext(Dispatchers.IO) { DiagnosticsExporter.exportDiagnosticsZip(context) }
                            // Cleared before sharing, so a share failure replaces it with a new
                            // message rather than leaving an old one.
                            exportError.value = null
                            DiagnosticsExporter.shareDiagnosticsZip(context, zip)
                        } catch (e: Exception) {
                            exportError.value = "Export impossible : ${e.message}"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = AboutScreenSlots.diagnosticReportButtonContent
            )
            // Appears only after a failed export and stays until the next export clears it.
            exportError.value?.let { Text(it, color = tgaRedLight) }
        }
    }
}
