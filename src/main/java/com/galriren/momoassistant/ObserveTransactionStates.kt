package com.galriren.momoassistant

import android.view.WindowManager
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.service.accessibility.UssdSessionState

/** Garde l'écran allumé tant qu'une transaction USSD est en cours ; collecte pendant toute la composition. */
internal suspend fun observeTransactionStates(
    container: AppContainer,
    transactionInProgressStates: Set<UssdSessionState>,
    activity: MainActivity,
) {
    container.ussdSessionManager.state.collect { snapshot ->
        if (snapshot.state in transactionInProgressStates) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
