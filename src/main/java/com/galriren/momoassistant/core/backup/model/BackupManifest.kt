package com.galriren.momoassistant.core.backup.model

/** En-tête d'identité d'un fichier de sauvegarde, vérifié avant restauration. */
data class BackupManifest(
    val organizationCode: String,
    /** Date de création lisible, "dd/MM/yyyy HH:mm". */
    val createdAt: String,
    val roomSchemaVersion: Int,
    val appVersion: String
)
