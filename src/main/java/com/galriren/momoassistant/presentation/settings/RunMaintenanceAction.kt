/*
 * Calls deleteAll on the transaction repository and reports the outcome with caller-supplied
 * texts, asking for biometric confirmation first when an authenticator is given.
 */
package com.galriren.momoassistant.presentation.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.galriren.momoassistant.core.security.BiometricAuthenticator
import com.galriren.momoassistant.domain.model.security.BiometricAuthResultType
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.presentation.security.components.findFragmentActivity

internal suspend fun runMaintenanceAction(
    biometricAuthenticator: BiometricAuthenticator?,
    context: Context,
    title: String,
    transactionRepository: TransactionRepository,
    successText: String,
    cancelledText: String,
    statusMessage: MutableState<String>
) {
    // A null authenticator skips confirmation, so the deletion runs at once.
    if (biometricAuthenticator != null) {
        val activity = context.findFragmentActivity()
        val authResult = biometricAuthenticator.confirmIdentity(activity, title)
        // Any result type other than SUCCESS shows the cancelled text and returns before deleteAll
        // is reached.
        if (authResult.type != BiometricAuthResultType.SUCCESS) {
            statusMessage.value = cancelledText
            return
        }
    }
    transactionRepository.deleteAll()
    statusMessage.value = successText
}
