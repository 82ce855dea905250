/*
 * Reports which SIM cards can be used, building a SimSelectionResult from what hardwareProvider
 * returns. The permission lambda is checked first, so the hardware provider is never queried when
 * it returns false. Available subscriptions become SimCardInfo only when their slot index is 0 or
 * 1, and the rest are dropped. If none remain, the result is NoSimDetected, the same as for
 * Unavailable hardware.
 */
package com.galriren.momoassistant.data.sim

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.galriren.momoassistant.core.sim.SimHardwareProvider
import com.galriren.momoassistant.core.sim.SimHardwareResult
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.sim.SimCardInfo
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult

class SimInfoProviderImpl(
    private val appContext: Context,
    private val hardwareProvider: SimHardwareProvider,
    private val hasPhoneStatePermission: () -> Boolean = {
        ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }
) : SimInfoProvider {

    override fun getAvailableSims(): SimSelectionResult {
        if (!hasPhoneStatePermission()) {
            return SimSelectionResult.PermissionDenied
        }

        return when (val hardwareResult = hardwareProvider.getActiveSubscriptions()) {
            SimHardwareResult.PermissionDenied -> SimSelectionResult.PermissionDenied

            SimHardwareResult.Unavailable -> SimSelectionResult.NoSimDetected

            is SimHardwareResult.Available -> {
                val sims = hardwareResult.subscriptions
                    .mapNotNull { subscription ->
                        val slot = when (subscription.simSlotIndex) {
                            0 -> SimSlot.SIM_1
                            1 -> SimSlot.SIM_2
                            else -> null
                        } ?: return@mapNotNull null

                        SimCardInfo(
                            slot = slot,
                            subscriptionId = subscription.subscriptionId,
                            carrierName = subscription.carrierName,
                            countryIso = subscription.countryIso
                        )
                    }

                // This is reached even when subscriptions were present but none had slot index 0
                // or 1.
                if (sims.isEmpty()) {
                    SimSelectionResult.NoSimDetected
                } else {
                    SimSelectionResult.Available(sims)
                }
            }
        }
    }
}
