package com.galriren.momoassistant.data.local.prefs

/**
 * Côté écriture du dernier solde lu dans un SMS.
 */
interface WalletBalanceSnapshotWriter {
    fun saveIfNewer(snapshot: LatestWalletBalancePrefs.Snapshot)
}
