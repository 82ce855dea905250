/*
 * Outcome of setting the agent access PIN; a clash with the transaction PIN is reported apart from
 * other failures.
 */
package com.galriren.momoassistant.domain.model.security

sealed interface ConfigureAgentAccessPinResult {
    data object Success : ConfigureAgentAccessPinResult
    data object CollidesWithTransactionPin : ConfigureAgentAccessPinResult
    data class Failed(val message: String?) : ConfigureAgentAccessPinResult
}
