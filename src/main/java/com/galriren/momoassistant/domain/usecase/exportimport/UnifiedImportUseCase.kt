package com.galriren.momoassistant.domain.usecase.exportimport

import android.util.Base64
import androidx.sqlite.db.SimpleSQLiteQuery
import com.galriren.momoassistant.data.local.database.AppDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Relit un document de [UnifiedExportUseCase] et réinsère ses lignes (remplacement par clé
 * primaire) dans une seule transaction. Seules les tables et colonnes connues de la base
 * courante sont reprises. Rend le nombre de lignes importées.
 */
class UnifiedImportUseCase(
    private val database: AppDatabase
) {
    suspend operator fun invoke(file: File): Int = withContext(Dispatchers.IO) {
        val tables = JSONObject(file.readText(Charsets.UTF_8)).getJSONObject("tables")
        val known = appTables(database).toSet()
        var imported = 0
        database.runInTransaction {
            // The key list is materialised first, and tables absent from the current database are
            // skipped without error.
            for (table in tables.keys().asSequence().filter { it in known }.toList()) {
                val columns = columnsOf(table)
                val rows = tables.getJSONArray(table)
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    val names = row.keys().asSequence().filter { it in columns }.toList()
                    // A row with no known column is skipped and not counted.
                    if (names.isEmpty()) continue
                    // JSONObject.NULL binds SQL NULL, and a nested object is decoded from base64
                    // into a BLOB. Other parsed values (numbers, strings, booleans) bind as they
                    // are.
                    val args = names.map { name ->
                        when (val v = row.get(name)) {
                            JSONObject.NULL -> null
                            // Les BLOB sont exportés sous la forme {"blob": base64}.
                            is JSONObject -> Base64.decode(v.getString("blob"), Base64.NO_WRAP)
                            else -> v
                        }
                    }.toTypedArray()
                    database.openHelper.writableDatabase.execSQL(
                        "INSERT OR REPLACE INTO `$table` (${names.joinToString { "`$it`" }}) " +
                            "VALUES (${names.joinToString { "?" }})",
                        args
                    )
                    imported++
                }
            }
        }
        // Counts rows inserted or replaced, so importing the same file twice returns the same
        // number both times.
        imported
    }

    private fun columnsOf(table: String): Set<String> =
        database.query(SimpleSQLiteQuery("PRAGMA table_info(`$table`)")).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            buildSet { while (cursor.moveToNext()) add(cursor.getString(nameIndex)) }
        }
}
