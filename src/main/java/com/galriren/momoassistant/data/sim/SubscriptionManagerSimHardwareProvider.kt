package com.galriren.momoassistant.data.sim

import android.content.Context
import android.telephony.SubscriptionManager
import com.galriren.momoassistant.core.sim.SimHardwareProvider
import com.galriren.momoassistant.core.sim.SimHardwareResult
import com.galriren.momoassistant.core.sim.SimSubscription

/**
 * Abonnements SIM actifs lus dans SubscriptionManager.
 */
class SubscriptionManagerSimHardwareProvider(private val context: Context) : SimHardwareProvider {

    override fun getActiveSubscriptions(): SimHardwareResult {
        // Sans service de téléphonie (tablette Wi-Fi), aucun SubscriptionManager n'est fourni.
        val manager = context.getSystemService(SubscriptionManager::class.java)
            ?: return SimHardwareResult.Unavailable
        val infos = try {
            manager.activeSubscriptionInfoList
        } catch (e: SecurityException) {
            return SimHardwareResult.PermissionDenied
        }
        // Une liste nulle signifie aucune SIM active ; SimInfoProviderImpl en fait NoSimDetected.
        return SimHardwareResult.Available(
            infos.orEmpty().map { info ->
                SimSubscription(
                    simSlotIndex = info.simSlotIndex,
                    subscriptionId = info.subscriptionId,
                    carrierName = (info.carrierName ?: info.displayName)?.toString().orEmpty(),
                    countryIso = info.countryIso
                )
            }
        )
    }
}
