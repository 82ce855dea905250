package com.galriren.momoassistant.data.local.prefs

import android.content.Context
import com.galriren.momoassistant.core.sms.SmsScanWatermarkStore

/**
 * Fin du dernier scan SMS terminé, un fichier [prefsName] par détecteur.
 */
class SmsScanWatermarkPrefs(context: Context, prefsName: String) : SmsScanWatermarkStore {

    private val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    override fun get(): Long? = if (prefs.contains(KEY_WATERMARK)) prefs.getLong(KEY_WATERMARK, 0L) else null

    override fun save(timestampMillis: Long) {
        prefs.edit().putLong(KEY_WATERMARK, timestampMillis).apply()
    }

    private companion object {
        const val KEY_WATERMARK = "last_scan_timestamp_millis"
    }
}
