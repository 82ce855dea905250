/*
 * Checks two file exports. The PDF test onboards an owner so that the agent's name can be printed,
 * passes 80 cash-out rows and a label map to the PDF use case, and inspects the raw bytes: the
 * header, the page count and text read as windows-1252. The diagnostics test builds the zip from
 * the application context and checks its four entries and the version, channel and schema fields
 * in its manifest.
 */
package com.galriren.momoassistant.domain.usecase

import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.diagnostics.DiagnosticsExporter
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfAndDiagnosticsExportTest {

    @Test
    fun filteredHistoryIsExportedAsPdf() = runBlocking {
        val c = appContainer()
        c.onboardAndOwn()
        val transactions = (1..80).map {
            // %04d zero-pads the index, so row 1 gets "0197000001" and row 80 gets "0197000080";
            // amounts run from 100 to 8000.
            Transaction(phoneNumber = "019700%04d".format(it), contactName = "N’Guessan", country = Country.BENIN, operator = Operator.MTN,
                transactionType = TransactionType.CASH_OUT, amount = it * 100.0, reference = "REF$it")
        }
        val file = c.exportTransactionPdfUseCase(transactions, "Filtre: CASH_OUT, Recherche: ", mapOf(TransactionType.CASH_OUT to "Retrait"))
        assertTrue(file.exists())
        // Every PDF file starts with the four bytes "%PDF".
        assertEquals("%PDF", file.readBytes().copyOfRange(0, 4).toString(Charsets.US_ASCII))
        // Deux pages : l'en-tête et 80 lignes ne tiennent pas sur une seule.
        assertTrue(Regex("/Type\\s*/Page\\b").findAll(file.readText(Charsets.ISO_8859_1)).count() >= 2)
        // Libellés de l'écran, nom de l'agent, et l'apostrophe ’ que WinAnsi code (0x92).
        val text = file.readText(charset("windows-1252"))
        // Strings in parentheses are PDF literal strings, so the test looks for the labels exactly
        // as written into the content stream.
        assertTrue(text.contains("(Retrait)") && text.contains("(Agent : Koffi Agent)") && text.contains("(N’Guessan)"))
    }

    @Test
    fun diagnosticsZipCarriesVersionAndSchema() {
        val context = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
        val zip = DiagnosticsExporter.exportDiagnosticsZip(context)
        // use closes the archive even when an assertion throws.
        ZipFile(zip).use { archive ->
            assertEquals(
                setOf("manifest.json", "runtime.log", "permissions.json", "device.json"),
                archive.entries().asSequence().map { it.name }.toSet()
            )
            val manifest = archive.getInputStream(archive.getEntry("manifest.json")).reader().readText()
            assertTrue(manifest.contains("\"version\": \"1.0.0-beta.1\""))
            assertTrue(manifest.contains("\"buildChannel\": \"Beta\""))
            // The same schema number, 41, is expected in the backup manifest.
            assertTrue(manifest.contains("\"roomSchema\": 41"))
        }
    }
}
