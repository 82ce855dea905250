package com.galriren.momoassistant.core.finance.balance

import android.util.Log
import com.galriren.momoassistant.data.local.prefs.BalanceSnapshotPrefs
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.sms.ParsedSms

/**
 * Transforme les lectures de solde (SMS, texte USSD) en [BalanceSnapshot] par SIM :
 * résolution de la SIM, enregistrement « le plus récent gagne », copie dans [BalanceSnapshotPrefs].
 * Une lecture dont la SIM reste inconnue est écartée par le store.
 */
class BalanceEngine(
    private val prefs: BalanceSnapshotPrefs,
    private val walletStore: WalletBalanceStore,
    private val simResolver: SimResolver
) : BalanceProvider {

    override suspend fun current(simId: String): BalanceSnapshot? = walletStore.get(simId)

    /** Solde lu dans un SMS opérateur ; ignoré si le SMS n'en porte pas. */
    suspend fun recordSmsReading(sms: ParsedSms) {
        val balance = sms.balance ?: return
        record(
            BalanceSnapshot(
                simId = simResolver.resolveSimId(null, sms.subscriptionId),
                subscriptionId = sms.subscriptionId,
                balance = balance,
                verifiedAtMillis = sms.receivedAt,
                source = BalanceSource.SMS
            ),
            operator = sms.detectedOperator
        )
    }

    /** Solde lu à l'issue d'une opération USSD (consultation ou texte final). */
    suspend fun recordManualCheck(
        balance: Double,
        simId: String,
        subscriptionId: Int? = null,
        nowMillis: Long,
        operator: Operator? = null
    ) {
        record(
            BalanceSnapshot(
                simId = simResolver.resolveSimId(simId, subscriptionId) ?: simId,
                subscriptionId = subscriptionId,
                balance = balance,
                verifiedAtMillis = nowMillis,
                source = BalanceSource.USSD
            ),
            operator = operator
        )
    }

    private fun record(snapshot: BalanceSnapshot, operator: Operator?) {
        Log.d(TAG, "solde ${snapshot.balance} simId=${snapshot.simId} source=${snapshot.source} operator=$operator at=${snapshot.verifiedAtMillis}")
        walletStore.saveIfNewer(snapshot)
        prefs.save(snapshot)
    }

    private companion object {
        const val TAG = "TgaBalanceEngine"
    }
}
