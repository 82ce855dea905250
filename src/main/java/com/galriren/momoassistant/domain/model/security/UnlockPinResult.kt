package com.galriren.momoassistant.domain.model.security

/** Issue du déverrouillage du PIN de transaction. */
sealed class UnlockPinResult {
    /** PIN en clair : l'appelant l'efface après usage. */
    class Success(val pin: CharArray) : UnlockPinResult()
    data class Failed(val message: String?) : UnlockPinResult()
    data object NotConfigured : UnlockPinResult()
    data object Cancelled : UnlockPinResult()
    data object KeyInvalidated : UnlockPinResult()
}
