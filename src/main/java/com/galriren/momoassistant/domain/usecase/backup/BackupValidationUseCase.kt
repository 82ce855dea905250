/*
 * Checks a backup file in order: it must be a file, decode with the admin password, have a schema
 * no newer than DatabaseBackupUseCase.ROOM_SCHEMA_VERSION, and carry the organization code of the
 * current profile. The first failed check returns Invalid with a French message. Success returns
 * Valid with the decoded manifest, metadata and database bytes plus the file itself.
 */
package com.galriren.momoassistant.domain.usecase.backup

import com.galriren.momoassistant.core.backup.BackupFileCodec
import com.galriren.momoassistant.core.backup.model.BackupManifest
import com.galriren.momoassistant.core.backup.model.BackupMetadata
import com.galriren.momoassistant.domain.usecase.GetCurrentProfileUseCase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Vérifie l'intégrité, la signature et l'organisation d'une sauvegarde avant toute écriture ;
 * rend la base déchiffrée. N'écrit rien.
 */
class BackupValidationUseCase(
    private val getCurrentProfileUseCase: GetCurrentProfileUseCase
) {
    sealed class ValidationResult {
        /**
         * Valid is a plain class, so two results compare by identity and the database bytes are
         * never compared by content.
         */
        class Valid(
            val manifest: BackupManifest,
            val metadata: BackupMetadata?,
            val databaseBytes: ByteArray,
            val backupFile: File
        ) : ValidationResult()

        data class Invalid(val reason: String) : ValidationResult()
    }

    suspend operator fun invoke(file: File, adminPassword: String): ValidationResult {
        if (!file.isFile) return ValidationResult.Invalid("Fichier de sauvegarde introuvable.")
        val decoded = try {
            // Reading and decoding both run on Dispatchers.IO. Only InvalidBackupException becomes
            // Invalid; any other exception propagates to the caller.
            withContext(Dispatchers.IO) { BackupFileCodec.decode(file.readBytes(), adminPassword) }
        } catch (e: BackupFileCodec.InvalidBackupException) {
            return ValidationResult.Invalid(e.message ?: "Sauvegarde invalide.")
        }
        // Equal or older schemas pass; a manifest at schema 5 is refused when the current version
        // is 4.
        if (decoded.manifest.roomSchemaVersion > DatabaseBackupUseCase.ROOM_SCHEMA_VERSION) {
            return ValidationResult.Invalid(
                "Sauvegarde d'une version plus récente (schéma ${decoded.manifest.roomSchemaVersion})."
            )
        }
        // Without an active profile there is nothing to compare against, so the backup is refused.
        val currentCode = getCurrentProfileUseCase()?.organization?.organizationCode
            ?: return ValidationResult.Invalid("Aucun profil actif : organisation inconnue.")
        // Codes compare without case, so a manifest code "abc" matches a current code "ABC".
        if (!decoded.manifest.organizationCode.equals(currentCode, ignoreCase = true)) {
            return ValidationResult.Invalid(
                "Cette sauvegarde appartient à l'organisation ${decoded.manifest.organizationCode}."
            )
        }
        return ValidationResult.Valid(decoded.manifest, decoded.metadata, decoded.databaseBytes, file)
    }
}
