/*
 * Exercises the backup chain and the unified export on the app container. A backup needs an
 * onboarded owner. Validation takes the file and the admin password, rejects a wrong password, an
 * altered file or another organization's backup, and otherwise exposes the manifest, the metadata
 * and the database bytes that restore accepts. Import reads back a unified export after its
 * contact has been deleted.
 */
package com.galriren.momoassistant.domain.usecase.backup

import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.usecase.appContainer
import com.galriren.momoassistant.domain.usecase.onboardAndOwn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRestoreAndExportTest {

    @Test
    fun backupIsValidatedWithItsPasswordAndOrganizationThenRestored() = runBlocking {
        val c = appContainer()
        c.onboardAndOwn()
        c.contactRepository.insert(Contact(name = "Adjo", phone = "0197000000"))

        // The cast fails the test if the backup returns an error; the file name carries the
        // organization code TST.
        val backup = c.databaseBackupUseCase("secret-admin") as DatabaseBackupUseCase.BackupResult.Success
        assertTrue(backup.backupFile.name.startsWith("tga_backup_TST_"))

        val wrong = c.backupValidationUseCase(backup.backupFile, "autre")
        assertTrue(wrong is BackupValidationUseCase.ValidationResult.Invalid)

        // Un octet modifié invalide la sauvegarde.
        val tampered = java.io.File(backup.backupFile.parentFile, "tampered.tgabak")
        // The replace relies on the file text holding the code as a quoted string; with the right
        // password, the altered copy must still be refused.
        tampered.writeText(backup.backupFile.readText().replace("\"TST\"", "\"TSU\""))
        assertTrue(c.backupValidationUseCase(tampered, "secret-admin") is BackupValidationUseCase.ValidationResult.Invalid)

        val valid = c.backupValidationUseCase(backup.backupFile, "secret-admin") as BackupValidationUseCase.ValidationResult.Valid
        assertEquals("TST", valid.manifest.organizationCode)
        assertEquals(41, valid.manifest.roomSchemaVersion)
        assertEquals("1.0.0-beta.1", valid.manifest.appVersion)
        // One contact was inserted and onboarding created one station.
        assertEquals(1, valid.metadata!!.contactCount)
        assertEquals(1, valid.metadata!!.stationCount)
        assertEquals(4, valid.metadata!!.networkProfileCount) // Bénin (3) + Togo (1)

        assertEquals(RestoreDatabaseUseCase.RestoreResult.Success, c.restoreDatabaseUseCase(valid.databaseBytes))
    }

    @Test
    fun backupOfAnotherOrganizationIsRefused() = runBlocking {
        val c = appContainer()
        val first = c.onboardAndOwn(code = "AAA")
        val backup = c.databaseBackupUseCase("pw") as DatabaseBackupUseCase.BackupResult.Success
        // The code changes after the backup is made, and the refusal reason names the backup's
        // code, AAA.
        c.organizationRepository.update(first.organization.copy(organizationCode = "BBB"))
        val result = c.backupValidationUseCase(backup.backupFile, "pw")
        assertTrue((result as BackupValidationUseCase.ValidationResult.Invalid).reason.contains("AAA"))
    }

    @Test
    fun backupWithoutOwnerAndRestoreOfNonDatabaseBytesAreRefused() = runBlocking {
        val c = appContainer()
        // With no onboarded owner, the backup fails.
        assertTrue(c.databaseBackupUseCase("pw") is DatabaseBackupUseCase.BackupResult.Error)
        val result = c.restoreDatabaseUseCase("pas une base".toByteArray())
        assertTrue(result is RestoreDatabaseUseCase.RestoreResult.Error)
        // La base en place reste utilisable.
        c.onboardAndOwn()
        assertTrue(c.databaseBackupUseCase("pw") is DatabaseBackupUseCase.BackupResult.Success)
    }

    @Test
    fun unifiedExportIsReadBackByImport() = runBlocking {
        val c = appContainer()
        c.onboardAndOwn()
        c.contactRepository.insert(Contact(name = "Adjo", phone = "0197000000", transactionCount = 3))
        val file = c.unifiedExportUseCase()

        val contact = c.contactRepository.getAll().first().single()
        c.contactRepository.delete(contact)
        assertTrue(c.contactRepository.getAll().first().isEmpty())

        // The import returns a count, which must be above zero.
        assertTrue(c.unifiedImportUseCase(file) > 0)
        // The imported contact equals the deleted one, transactionCount 3 included.
        assertEquals(contact, c.contactRepository.getAll().first().single())
    }
}
