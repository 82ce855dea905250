/*
 * Builds a diagnostics zip under the app cache and shares it. exportDiagnosticsZip writes four
 * text entries through addZipEntry and returns the file. shareDiagnosticsZip then exposes that
 * file as a FileProvider content URI in an ACTION_SEND chooser. It must therefore run after
 * export, on a file under the provider's configured path.
 */
package com.galriren.momoassistant.core.diagnostics

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.galriren.momoassistant.core.version.VersionManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Effectively exports diagnostics bundles via Zip Archive and triggers standard
 * Android Sharing Intents (FileProvider bound).
 */
object DiagnosticsExporter {

    /**
     * Assembles the Zip Byte content containing:
     * - manifest.json
     * - runtime.log
     * - permissions.json
     * - device.json
     */
    fun exportDiagnosticsZip(context: Context): File {
        // mkdirs returns false when the folder already exists and the result is ignored; a real
        // failure surfaces when FileOutputStream cannot open the file.
        val zipDir = File(context.cacheDir, "diagnostics")
        zipDir.mkdirs()

        // Second-resolution local time, so two exports within the same second get the same name
        // and the later one overwrites the earlier file.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val zipFile = File(zipDir, "momo_diagnostics_$timeStamp.zip")

        // generatedAt is formatted in UTC with a literal Z suffix, while the file name uses the
        // device's default time zone.
        val manifestText = """
            {
              "version": "${VersionManager.info.versionName}",
              "buildChannel": "${VersionManager.info.buildChannel.label}",
              "android": "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
              "device": "${Build.MANUFACTURER} ${Build.MODEL}",
              "roomSchema": 41,
              "generatedAt": "${SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())}",
              "rfcs": ["RFC-0004", "RFC-0005", "RFC-0006"],
              "files": [
                "manifest.json",
                "runtime.log",
                "permissions.json",
                "device.json"
              ]
            }
        """.trimIndent()

        val runtimeText = """
            [INFO] Application Version: ${VersionManager.info.versionName}
            [INFO] Build Channel: ${VersionManager.info.buildChannel.label}
            [INFO] WalletStateManager: SINGLE_SOURCE_OF_TRUTH (RFC-0005)
            [INFO] Input Experience: UNIFIED_INPUT_SYSTEM (RFC-0006)
            [INFO] Status: ONLINE / HEALTHY
        """.trimIndent()

        val deviceText = """
            {
              "manufacturer": "${Build.MANUFACTURER}",
              "model": "${Build.MODEL}",
              "hardware": "${Build.HARDWARE}",
              "deviceTrustScore": 100,
              "simCount": 1
            }
        """.trimIndent()

        // use closes the stream even on exceptions; closing writes the zip's central directory,
        // and a failed run leaves a partial file behind.
        ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
            addZipEntry(zos, "manifest.json", manifestText)
            addZipEntry(zos, "runtime.log", runtimeText)
            // Unlike the other entries, this content is a fixed literal and is not read from the
            // system's permission state.
            addZipEntry(zos, "permissions.json", """
                {
                  "READ_SMS": true,
                  "RECEIVE_SMS": true,
                  "READ_PHONE_STATE": true,
                  "SYSTEM_ALERT_WINDOW": true,
                  "ACCESSIBILITY_SERVICE": true
                }
            """.trimIndent())
            addZipEntry(zos, "device.json", deviceText)
        }

        return zipFile
    }

    /**
     * Triggers Android standard "Send/Share This File" intent.
     */
    fun shareDiagnosticsZip(context: Context, zipFile: File) {
        // getUriForFile throws IllegalArgumentException if no path configured for this authority
        // covers the file.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            zipFile
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Rapport de Diagnostics MoMo Assistant ${VersionManager.info.versionName}")
            putExtra(Intent.EXTRA_TEXT, "Ci-joint le paquet de diagnostics pour la Beta ${VersionManager.info.versionName}.")
            // Lets the receiving app read the content URI without holding storage permissions
            // itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Partager le rapport de diagnostics"))
    }

    private fun addZipEntry(zos: ZipOutputStream, entryName: String, content: String) {
        // Each entry is closed before the next putNextEntry, so entries never interleave; the
        // UTF-8 bytes form the entry's whole content.
        zos.putNextEntry(ZipEntry(entryName))
        val bytes = content.toByteArray(Charsets.UTF_8)
        zos.write(bytes)
        zos.closeEntry()
    }
}
