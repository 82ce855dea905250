package com.galriren.momoassistant.core.backup.model

/** Comptages du contenu d'une sauvegarde, montrés à la confirmation de restauration. */
data class BackupMetadata(
    val contactCount: Int,
    val networkProfileCount: Int,
    val stationCount: Int
)
