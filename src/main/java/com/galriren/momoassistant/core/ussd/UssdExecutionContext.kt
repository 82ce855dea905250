package com.galriren.momoassistant.core.ussd

/**
 * Valeurs saisies aux steps SendPhoneNumber / SendAmount / SendReference.
 * [amount] est déjà formaté ("5000", "12.5").
 */
data class UssdExecutionContext(
    val phoneNumber: String,
    val amount: String,
    val reference: String,
)
