package com.galriren.momoassistant.domain.model

/** Comment le statut final a été établi. */
enum class VerificationMethod {
    /** Le dernier texte USSD a été classé par l'analyseur de réponses. */
    OPERATOR_MESSAGE
}
