/*
 * Overwrites the local database file with backup bytes on the IO dispatcher. invoke first checks
 * the 16-byte SQLite header. It then closes the database, copies the current file aside, deletes
 * the -wal and -shm side files, writes the new bytes and removes the copy. On an exception, the
 * copy, if present, is written back over the database file and an Error is returned.
 */
package com.galriren.momoassistant.domain.usecase.backup

import android.content.Context
import com.galriren.momoassistant.data.local.database.AppDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Remplace la base locale par une sauvegarde validée : la base est fermée, son fichier mis de
 * côté, puis remplacé ; la copie est remise en place en cas d'échec. L'application doit ensuite
 * redémarrer.
 */
class RestoreDatabaseUseCase(
    private val context: Context,
    private val database: AppDatabase
) {
    sealed class RestoreResult {
        object Success : RestoreResult()
        data class Error(val message: String) : RestoreResult()
    }

    suspend operator fun invoke(databaseBytes: ByteArray): RestoreResult = withContext(Dispatchers.IO) {
        // Input shorter than 16 bytes yields a shorter slice that can never equal the header, so
        // empty or truncated bytes are rejected here.
        if (!databaseBytes.copyOfRange(0, minOf(16, databaseBytes.size)).contentEquals(SQLITE_HEADER)) {
            return@withContext RestoreResult.Error("Le contenu restauré n'est pas une base SQLite.")
        }
        val dbFile = context.getDatabasePath(DatabaseBackupUseCase.DATABASE_NAME)
        val sideFiles = listOf(File(dbFile.path + "-wal"), File(dbFile.path + "-shm"))
        val backupCopy = File(dbFile.path + ".before_restore")
        try {
            database.close()
            dbFile.copyTo(backupCopy, overwrite = true)
            // Removing the side files keeps the old WAL and shared-memory files from being paired
            // with the new main file.
            sideFiles.forEach { it.delete() }
            dbFile.writeBytes(databaseBytes)
            backupCopy.delete()
            RestoreResult.Success
        } catch (e: Exception) {
            // The copy exists only if the failure happened after copyTo, so a failure during close
            // leaves the original file untouched.
            if (backupCopy.exists()) backupCopy.copyTo(dbFile, overwrite = true)
            RestoreResult.Error("Échec de la restauration : ${e.message}")
        }
    }

    private companion object {
        val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
    }
}
