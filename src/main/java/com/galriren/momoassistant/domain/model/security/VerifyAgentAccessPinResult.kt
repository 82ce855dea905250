/*
 * Sealed outcomes of an agent access PIN check.
 */
package com.galriren.momoassistant.domain.model.security

sealed interface VerifyAgentAccessPinResult {
    /**
     * No PIN exists to compare against.
     */
    data object NotConfigured : VerifyAgentAccessPinResult
    data object Success : VerifyAgentAccessPinResult
    data object InvalidPin : VerifyAgentAccessPinResult
}
