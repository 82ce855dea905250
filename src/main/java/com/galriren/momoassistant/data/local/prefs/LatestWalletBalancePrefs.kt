package com.galriren.momoassistant.data.local.prefs

import android.content.Context

/**
 * Dernier solde lu dans un SMS ; une lecture plus ancienne que celle gardée est ignorée.
 */
class LatestWalletBalancePrefs(context: Context) : WalletBalanceSnapshotWriter {

    data class Snapshot(val balance: Double, val smsTimestampMillis: Long)

    private val prefs = context.getSharedPreferences("latest_wallet_balance_prefs", Context.MODE_PRIVATE)

    fun get(): Snapshot? {
        if (!prefs.contains(KEY_TIMESTAMP)) return null
        val balance = prefs.getString(KEY_BALANCE, null)?.toDoubleOrNull() ?: return null
        return Snapshot(balance, prefs.getLong(KEY_TIMESTAMP, 0L))
    }

    @Synchronized
    override fun saveIfNewer(snapshot: Snapshot) {
        val current = get()
        if (current != null && current.smsTimestampMillis > snapshot.smsTimestampMillis) return
        prefs.edit()
            .putString(KEY_BALANCE, snapshot.balance.toString())
            .putLong(KEY_TIMESTAMP, snapshot.smsTimestampMillis)
            .apply()
    }

    private companion object {
        const val KEY_BALANCE = "balance"
        const val KEY_TIMESTAMP = "sms_timestamp_millis"
    }
}
