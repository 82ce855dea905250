/*
 * Outcome of one biometric prompt: success, cancellation or error.
 */
package com.galriren.momoassistant.domain.model.security

enum class BiometricAuthResultType { SUCCESS, CANCELLED, ERROR }
