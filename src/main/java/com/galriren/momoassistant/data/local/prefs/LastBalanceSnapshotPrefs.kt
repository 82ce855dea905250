package com.galriren.momoassistant.data.local.prefs

import android.content.Context

/**
 * Dernier solde connu par slot SIM, affiché sur l'écran runtime.
 */
class LastBalanceSnapshotPrefs(context: Context) {

    data class Snapshot(val balance: Double, val timestampMillis: Long)

    private val prefs = context.getSharedPreferences("last_balance_snapshot_prefs", Context.MODE_PRIVATE)

    fun get(slotIndex: Int): Snapshot? {
        val balance = prefs.getString("balance_$slotIndex", null)?.toDoubleOrNull() ?: return null
        return Snapshot(balance, prefs.getLong("timestamp_$slotIndex", 0L))
    }

    fun save(slotIndex: Int, snapshot: Snapshot) {
        prefs.edit()
            .putString("balance_$slotIndex", snapshot.balance.toString())
            .putLong("timestamp_$slotIndex", snapshot.timestampMillis)
            .apply()
    }
}
