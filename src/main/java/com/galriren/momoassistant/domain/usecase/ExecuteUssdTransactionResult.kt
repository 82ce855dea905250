package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Transaction

/** Issue d'une exécution USSD ; seul [Completed] porte une ligne enregistrée. */
sealed class ExecuteUssdTransactionResult {
    data class Completed(val transaction: Transaction) : ExecuteUssdTransactionResult()

    /** PIN indisponible, ou opération refusée (version expirée, profil manquant) ; [reason] l'explique. */
    data class PinUnavailable(val reason: String?) : ExecuteUssdTransactionResult()

    /** Longueur du PIN enregistré hors de la politique du pays. */
    data class WrongPinLength(val enteredLength: Int, val expectedLength: Int) : ExecuteUssdTransactionResult()

    object AccessibilityServiceNotActive : ExecuteUssdTransactionResult()
    object AnotherTransactionInProgress : ExecuteUssdTransactionResult()
    object KeyInvalidated : ExecuteUssdTransactionResult()
}
