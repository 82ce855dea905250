/*
 * Turns an already filtered transaction list into a landscape PDF and then records it as a report.
 * invoke first looks up the active device owner, its organization and its agent. On Dispatchers.IO
 * it then builds a timestamped file name and the header lines and hands them to writePdf. writePdf
 * draws a title, the header and one row per transaction, and starts a new page when the row cursor
 * passes the bottom margin. The TransactionReport row is inserted only after the file is written,
 * so a write that throws leaves no report entry.
 */
package com.galriren.momoassistant.domain.usecase

import android.content.Context
import com.galriren.momoassistant.core.utils.PdfTextDocument
import com.galriren.momoassistant.core.utils.toCurrencyFormat
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.TransactionReport
import com.galriren.momoassistant.domain.repository.TransactionReportRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rend la liste déjà filtrée en PDF (en-tête organisation/agent, filtre, date, puis une ligne
 * par transaction), l'écrit dans le stockage de l'app et enregistre le rapport. [labels] donne les
 * libellés affichés des types et statuts (ceux de l'écran) ; à défaut, le nom de l'énumération.
 */
class ExportTransactionPdfUseCase(
    private val context: Context,
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val organizationRepository: OrganizationRepository,
    private val transactionReportRepository: TransactionReportRepository,
    private val userRepository: UserRepository
) {
    suspend operator fun invoke(transactions: List<Transaction>, filterLabel: String, labels: Map<Enum<*>, String>): File {
        // With no active owner, organization and agent stay null and the header shows "-" for
        // both. The organization code then falls back to "TGA", which it also does when the stored
        // code is blank.
        val owner = deviceOwnerRepository.getActiveOnce()
        val organization = owner?.let { organizationRepository.getById(it.organizationId) }
        val agent = owner?.userId?.let { userRepository.getById(it) }
        // One Date instance feeds the file stamp, the header date and createdAt, so all three show
        // the same instant.
        val now = Date()
        val file = withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "reports").apply { mkdirs() }
            // Locale.US keeps the digits of the stamp ASCII whatever the device locale.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now)
            val target = File(dir, "transactions_$stamp.pdf")
            val header = listOf(
                "Organisation : ${organization?.name ?: "-"} (${organization?.organizationCode?.ifBlank { "TGA" } ?: "TGA"})",
                "Agent : ${agent?.displayName ?: "-"}",
                filterLabel,
                "Généré le : ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH).format(now)}",
                "${transactions.size} transaction(s)"
            )
            writePdf(target, header, transactions, labels)
            target
        }
        // Only the bare file name is stored, not its path under filesDir/reports.
        transactionReportRepository.insert(
            TransactionReport(
                fileName = file.name,
                filterLabel = filterLabel,
                transactionCount = transactions.size,
                createdAt = now.time
            )
        )
        return file
    }

    private fun writePdf(target: File, header: List<String>, transactions: List<Transaction>, labels: Map<Enum<*>, String>) {
        // The y cursor grows downward from the top margin. With five header lines, the header sits
        // at 72, 86, 100, 114 and 128, and the loop leaves y at 142.
        val document = PdfTextDocument(PAGE_WIDTH, PAGE_HEIGHT)
        val dateFormat = SimpleDateFormat("dd/MM/yy HH:mm", Locale.FRENCH)
        document.newPage()
        document.text(MARGIN, MARGIN + 16f, 16f, "Historique des transactions", bold = true)
        var y = MARGIN + 40f
        for (line in header) {
            document.text(MARGIN, y, TEXT_SIZE, line)
            y += LINE_HEIGHT
        }
        // One blank line separates the header from the rows, so the first row is drawn at y = 156.
        y += LINE_HEIGHT
        for (tx in transactions) {
            // The page break is checked before each row, so no row is drawn below 563 (PAGE_HEIGHT
            // − MARGIN). The first page holds 30 rows (156 to 562). Later pages hold 38 rows (32
            // to 550) and repeat neither the title nor the header.
            if (y > PAGE_HEIGHT - MARGIN) {
                document.newPage()
                y = MARGIN
            }
            // The seven cells line up by index with COLUMN_WIDTHS. Type and status labels fall
            // back to the enum name, a blank phone prints "-", and the contact name is cut to 18
            // characters for its 100-point column.
            val row = listOf(
                dateFormat.format(Date(tx.createdAt)),
                labels[tx.transactionType] ?: tx.transactionType.name,
                tx.phoneNumber.ifBlank { "-" },
                tx.contactName.take(18),
                tx.amount.toCurrencyFormat(tx.country.currencyCode),
                labels[tx.status] ?: tx.status.name,
                tx.reference
            )
            // x resets to the margin on every row. The widths sum to 700, so the last column
            // starts at 582 and ends at 732, inside the 842-point width.
            var x = MARGIN
            row.forEachIndexed { index, cell ->
                document.text(x, y, TEXT_SIZE, cell)
                x += COLUMN_WIDTHS[index]
            }
            y += LINE_HEIGHT
        }
        // use closes the stream even when writeTo throws.
        target.outputStream().use { document.writeTo(it) }
    }

    private companion object {
        /**
         * 842 × 595 points is A4 in landscape; the page-break test above relies on PAGE_HEIGHT.
         */
        const val PAGE_WIDTH = 842
        const val PAGE_HEIGHT = 595
        const val MARGIN = 32f
        const val LINE_HEIGHT = 14f
        const val TEXT_SIZE = 9f
        val COLUMN_WIDTHS = floatArrayOf(80f, 120f, 80f, 100f, 100f, 70f, 150f)
    }
}
