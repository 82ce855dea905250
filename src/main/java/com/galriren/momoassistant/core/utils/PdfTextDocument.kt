/*
 * Builds a minimal text-only PDF in memory. newPage and text accumulate content-stream operators
 * per page. writeTo then writes the catalog, the page tree, two font objects, one page object and
 * one content object per page, and finally the cross-reference table. Object numbers follow the
 * order of obj calls, so that order must match the fixed references.
 */
package com.galriren.momoassistant.core.utils

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale

/**
 * Document PDF de texte seul (polices standard Helvetica, encodage WinAnsi), écrit sans
 * dépendance au moteur graphique. Les coordonnées partent du coin haut gauche de la page.
 */
class PdfTextDocument(
    private val pageWidth: Int,
    private val pageHeight: Int
) {
    private val pages = mutableListOf<StringBuilder>()

    fun newPage() {
        pages += StringBuilder()
    }

    /**
     * y is measured from the top and flipped into PDF space: with pageHeight 842 and y 50, the
     * baseline sits at 792. Calling text before any newPage opens a page.
     */
    fun text(x: Float, y: Float, size: Float, value: String, bold: Boolean = false) {
        val page = pages.lastOrNull() ?: StringBuilder().also { pages += it }
        page.append(
            String.format(Locale.US, "BT /%s %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                if (bold) "F2" else "F1", size, x, pageHeight - y, escape(value))
        )
    }

    fun writeTo(out: OutputStream) {
        val buffer = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // Records each object's byte offset before writing it. Object n's offset sits at offsets[n
        // - 1], which is where the xref table reads it.
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += buffer.size()
            buffer.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                buffer.write("stream\n".toByteArray(Charsets.ISO_8859_1))
                buffer.write(stream)
                buffer.write("\nendstream\n".toByteArray(Charsets.ISO_8859_1))
            }
            buffer.write("endobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        buffer.write("%PDF-1.4\n".toByteArray(Charsets.ISO_8859_1))
        // Page i is object 5 + 2i, and its content stream takes the next number. For example, two
        // pages give page objects 5 and 7 and content objects 6 and 8.
        val pageIds = pages.indices.map { 5 + it * 2 }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, content ->
            obj(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pageWidth $pageHeight] " +
                    "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${pageIds[index] + 1} 0 R >>"
            )
            // The stream length is taken from the encoded bytes rather than from the string, so it
            // matches what is actually written.
            val bytes = content.toString().toByteArray(charset("windows-1252"))
            obj("<< /Length ${bytes.size} >>", bytes)
        }
        val xrefAt = buffer.size()
        // Entry 0 is the required free entry, so the table size is the object count plus one.
        val xref = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { xref.append(String.format(Locale.US, "%010d 00000 n \n", it)) }
        xref.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xrefAt\n%%EOF\n")
        buffer.write(xref.toString().toByteArray(Charsets.ISO_8859_1))
        buffer.writeTo(out)
    }

    /** Échappe les délimiteurs PDF ; un caractère hors WinAnsi (windows-1252) devient « ? » à l'écriture de la page. */
    private fun escape(value: String): String = buildString {
        for (ch in value) {
            when {
                ch == '(' || ch == ')' || ch == '\\' -> append('\\').append(ch)
                ch.code < 32 -> append('?')
                else -> append(ch)
            }
        }
    }
}
