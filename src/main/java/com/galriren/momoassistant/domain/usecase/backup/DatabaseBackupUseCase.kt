/*
 * Builds an encrypted backup file of the local Room database for the active profile's
 * organization. invoke checks the admin password and the active profile first. Then, on the IO
 * dispatcher, it checkpoints the WAL, reads the raw database file, and builds a BackupManifest and
 * a BackupMetadata whose row counts come from count. BackupFileCodec.encode combines these with
 * the password, and the result is written under filesDir/backups. Any exception inside the try
 * becomes an Error carrying its message. RestoreDatabaseUseCase uses DATABASE_NAME from here to
 * find the same file.
 */
package com.galriren.momoassistant.domain.usecase.backup

import android.content.Context
import androidx.sqlite.db.SimpleSQLiteQuery
import com.galriren.momoassistant.core.backup.BackupFileCodec
import com.galriren.momoassistant.core.backup.model.BackupManifest
import com.galriren.momoassistant.core.backup.model.BackupMetadata
import com.galriren.momoassistant.core.version.VersionManager
import com.galriren.momoassistant.data.local.database.AppDatabase
import com.galriren.momoassistant.domain.usecase.GetCurrentProfileUseCase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sauvegarde la base locale : instantané du fichier Room, manifeste (organisation, date, schéma,
 * version), comptages, puis chiffrement et signature avec le mot de passe administrateur.
 */
class DatabaseBackupUseCase(
    private val context: Context,
    private val database: AppDatabase,
    private val getCurrentProfileUseCase: GetCurrentProfileUseCase
) {
    /**
     * Outcome of invoke: failures are returned rather than thrown, so callers branch on the
     * subtype.
     */
    sealed class BackupResult {
        data class Success(val backupFile: File) : BackupResult()
        data class Error(val message: String) : BackupResult()
    }

    suspend operator fun invoke(adminPassword: String): BackupResult {
        // Both preconditions are checked before any IO, so a blank password or a missing profile
        // returns Error without touching the database.
        if (adminPassword.isBlank()) return BackupResult.Error("Mot de passe administrateur requis.")
        val profile = getCurrentProfileUseCase()
            ?: return BackupResult.Error("Aucun profil actif : connectez un agent avant de sauvegarder.")
        val organizationCode = profile.organization.organizationCode
        return try {
            withContext(Dispatchers.IO) {
                // Le WAL est reporté dans le fichier principal avant sa lecture.
                database.query(SimpleSQLiteQuery("PRAGMA wal_checkpoint(FULL)")).use { it.moveToFirst() }
                // The whole file is read into memory after the checkpoint, so the bytes already
                // contain pages that were committed to the WAL.
                val dbBytes = context.getDatabasePath(DATABASE_NAME).readBytes()
                // The same instant feeds the manifest's readable date and the file-name stamp, so
                // the two always agree.
                val now = Date()
                val manifest = BackupManifest(
                    organizationCode = organizationCode,
                    createdAt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH).format(now),
                    roomSchemaVersion = ROOM_SCHEMA_VERSION,
                    appVersion = VersionManager.info.versionName
                )
                val metadata = BackupMetadata(
                    contactCount = count("contacts"),
                    networkProfileCount = count("network_profiles"),
                    stationCount = count("stations")
                )
                val dir = File(context.filesDir, "backups").apply { mkdirs() }
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now)
                // A blank organization code falls back to "TGA" in the name, and the stamp uses
                // Locale.US so its digits stay ASCII whatever the device locale.
                val file = File(dir, "tga_backup_${organizationCode.ifBlank { "TGA" }}_$stamp.tgabak")
                file.writeBytes(BackupFileCodec.encode(manifest, metadata, dbBytes, adminPassword))
                BackupResult.Success(file)
            }
        } catch (e: Exception) {
            BackupResult.Error("Échec de la sauvegarde : ${e.message}")
        }
    }

    /**
     * Runs COUNT(*) on the given table; if the cursor has no first row the count is 0.
     */
    private fun count(table: String): Int =
        database.query(SimpleSQLiteQuery("SELECT COUNT(*) FROM $table")).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    internal companion object {
        const val DATABASE_NAME = "tga_momo.db"
        /**
         * Recorded in every manifest as the schema version the backed-up bytes belong to.
         */
        const val ROOM_SCHEMA_VERSION = 41
    }
}
