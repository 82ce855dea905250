/*
 * Dumps every application table into one JSON file under filesDir/exports. invoke lists tables
 * with appTables, selects all rows of each and converts every row with rowToJson. The rows are
 * nested under "tables", keyed by table name, next to the app version and the export time in epoch
 * milliseconds. UnifiedImportUseCase reads this same shape and uses the same appTables to decide
 * which tables count.
 */
package com.galriren.momoassistant.domain.usecase.exportimport

import android.content.Context
import android.database.Cursor
import android.util.Base64
import androidx.sqlite.db.SimpleSQLiteQuery
import com.galriren.momoassistant.core.version.VersionManager
import com.galriren.momoassistant.data.local.database.AppDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Export unifié : toutes les tables de l'application dans un seul document JSON
 * (`{"appVersion", "exportedAt", "tables": {nom: [lignes]}}`), relu par [UnifiedImportUseCase].
 */
class UnifiedExportUseCase(
    private val context: Context,
    private val database: AppDatabase
) {
    suspend operator fun invoke(): File = withContext(Dispatchers.IO) {
        val tables = JSONObject()
        for (table in appTables(database)) {
            val rows = JSONArray()
            // Table names come from sqlite_master, and the backticks let names that clash with SQL
            // keywords still parse.
            database.query(SimpleSQLiteQuery("SELECT * FROM `$table`")).use { cursor ->
                while (cursor.moveToNext()) rows.put(rowToJson(cursor))
            }
            tables.put(table, rows)
        }
        val now = Date()
        val document = JSONObject()
            .put("appVersion", VersionManager.info.versionName)
            .put("exportedAt", now.time)
            .put("tables", tables)
        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now)
        // The written file is the value returned from withContext and thus from invoke.
        File(dir, "tga_export_$stamp.json").apply { writeText(document.toString(), Charsets.UTF_8) }
    }

    /**
     * Maps each column by its SQLite storage type: NULL to JSONObject.NULL, INTEGER to Long, FLOAT
     * to Double, and anything else to a string. A BLOB becomes a {"blob": base64} object, which is
     * the nested-object marker the import turns back into bytes.
     */
    private fun rowToJson(cursor: Cursor): JSONObject {
        val row = JSONObject()
        for (i in 0 until cursor.columnCount) {
            val value: Any = when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                Cursor.FIELD_TYPE_BLOB ->
                    JSONObject().put("blob", Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP))
                else -> cursor.getString(i)
            }
            // Keys are the cursor's column names, so the import can match them against the target
            // table's columns.
            row.put(cursor.getColumnName(i), value)
        }
        return row
    }
}

/** Tables de données de l'application (hors tables internes SQLite, Room et Android). */
internal fun appTables(database: AppDatabase): List<String> =
    database.query(
        SimpleSQLiteQuery(
            "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN (?, ?, ?) AND name NOT LIKE ?",
            arrayOf("android_metadata", "room_master_table", "sqlite_sequence", "sqlite_%")
        )
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
    }
