package com.galriren.momoassistant.runtime.v2

import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import org.json.JSONArray
import org.json.JSONObject

/** Déclare au serveur les SIMs présentes dans le téléphone, pour le runtime courant. */
class SimRegistrationService(
    private val apiClient: HustlerPayV2ApiClient,
    private val simInfoProvider: SimInfoProvider,
) {
    sealed interface Result {
        data class Registered(val count: Int) : Result
        data object NoSimDetected : Result
        data object PermissionDenied : Result
    }

    suspend fun registerSims(): Result =
        when (val sims = simInfoProvider.getAvailableSims()) {
            SimSelectionResult.PermissionDenied -> Result.PermissionDenied
            SimSelectionResult.NoSimDetected -> Result.NoSimDetected
            is SimSelectionResult.Available -> {
                val array = JSONArray()
                sims.simCards.forEach { sim ->
                    array.put(
                        JSONObject()
                            .put("slot", if (sim.slot == SimSlot.SIM_1) 0 else 1)
                            .put("subscriptionId", sim.subscriptionId)
                            .put("carrierName", sim.carrierName)
                            .put("countryIso", sim.countryIso ?: JSONObject.NULL),
                    )
                }
                Result.Registered(apiClient.registerSims(array).length())
            }
        }
}
