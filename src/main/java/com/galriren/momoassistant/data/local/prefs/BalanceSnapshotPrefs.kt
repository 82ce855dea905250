package com.galriren.momoassistant.data.local.prefs

import android.content.Context
import com.galriren.momoassistant.core.finance.balance.BalanceSnapshot

/**
 * Copie globale (toutes SIM confondues) de la dernière lecture de solde du moteur de solde.
 */
class BalanceSnapshotPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("balance_snapshot_prefs", Context.MODE_PRIVATE)

    fun save(snapshot: BalanceSnapshot) {
        val editor = prefs.edit()
            .putString(KEY_BALANCE, snapshot.balance.toString())
            .putLong(KEY_VERIFIED_AT, snapshot.verifiedAtMillis)
            .putString(KEY_SOURCE, snapshot.source.name)
            .putString(KEY_SIM_ID, snapshot.simId)
        if (snapshot.subscriptionId == null) editor.remove(KEY_SUBSCRIPTION_ID) else editor.putInt(KEY_SUBSCRIPTION_ID, snapshot.subscriptionId)
        editor.apply()
    }

    private companion object {
        const val KEY_BALANCE = "balance"
        const val KEY_VERIFIED_AT = "verified_at_millis"
        const val KEY_SOURCE = "source"
        const val KEY_SIM_ID = "sim_id"
        const val KEY_SUBSCRIPTION_ID = "subscription_id"
    }
}
