package com.galriren.momoassistant.core.sim

/** Accès matériel aux abonnements SIM actifs du téléphone. */
interface SimHardwareProvider {
    fun getActiveSubscriptions(): SimHardwareResult
}

/** Un abonnement actif tel que rapporté par le téléphone. */
data class SimSubscription(
    val simSlotIndex: Int,
    val subscriptionId: Int,
    val carrierName: String,
    val countryIso: String?,
)

sealed class SimHardwareResult {
    object PermissionDenied : SimHardwareResult()

    /** Pas de téléphonie ni de SubscriptionManager. */
    object Unavailable : SimHardwareResult()

    data class Available(val subscriptions: List<SimSubscription>) : SimHardwareResult()
}
