package com.galriren.momoassistant

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.service.accessibility.UssdSessionState

/**
 * Unique hôte de l'interface. FragmentActivity : requise par les invites biométriques, l'exécution
 * USSD et les jobs runtime (via ForegroundActivityHolder).
 */
class MainActivity : FragmentActivity() {

    private val container get() = (application as TgaMomoApplication).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainActivityContent(container, this, TRANSACTION_IN_PROGRESS_STATES)() }
    }

    override fun onResume() {
        super.onResume()
        container.foregroundActivityHolder.current = this
    }

    override fun onPause() {
        if (container.foregroundActivityHolder.current === this) container.foregroundActivityHolder.current = null
        super.onPause()
    }

    companion object {
        /** États d'une session USSD en cours : ni inactive, ni terminale. */
        val TRANSACTION_IN_PROGRESS_STATES: Set<UssdSessionState> = setOf(
            UssdSessionState.DIALING,
            UssdSessionState.SIM_PICKER,
            UssdSessionState.WAITING_FOR_INPUT,
            UssdSessionState.WAITING_FOR_NETWORK,
        )
    }
}
