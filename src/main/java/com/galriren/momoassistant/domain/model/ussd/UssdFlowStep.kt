package com.galriren.momoassistant.domain.model.ussd

/** Une action du dialogue USSD piloté par le service d'accessibilité. */
sealed class UssdFlowStep {
    /** Compose le code court. */
    data class Dial(val ussdCode: String) : UssdFlowStep()

    /** Choisit la SIM dans le sélecteur double SIM (mot-clé opérateur, ou index de slot). */
    data class SelectSim(val carrierKeyword: String, val simSlotIndex: Int? = null) : UssdFlowStep()

    /** Répond à un menu par une valeur fixe. */
    data class SendMenuInput(val value: String) : UssdFlowStep()

    object SendPhoneNumber : UssdFlowStep()
    object SendAmount : UssdFlowStep()
    object SendReference : UssdFlowStep()
    object SendPin : UssdFlowStep()

    /** Lit le texte final de l'opérateur. */
    object CaptureResult : UssdFlowStep()
}
