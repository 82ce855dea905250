/*
 * Builds the JSON body of the backend SmsParsed event from a parsed SMS plus the app version;
 * subscriptionId is not included.
 */
package com.galriren.momoassistant.domain.model.sms

import org.json.JSONObject

/** Charge utile de l'événement backend "SmsParsed" (schéma 1). */
fun ParsedSms.toSmsParsedPayload(appVersion: String): JSONObject = JSONObject().apply {
    // Missing values go out as explicit JSON null, so each key is always present; enums are sent
    // by name.
    put("transactionType", transactionType?.name ?: JSONObject.NULL)
    put("externalSubtype", externalSubtype?.name ?: JSONObject.NULL)
    put("amount", amount ?: JSONObject.NULL)
    put("currency", currency ?: JSONObject.NULL)
    put("balance", balance ?: JSONObject.NULL)
    put("sender", sender ?: JSONObject.NULL)
    put("senderPhone", senderPhone ?: JSONObject.NULL)
    put("receiver", receiver ?: JSONObject.NULL)
    put("receiverPhone", receiverPhone ?: JSONObject.NULL)
    put("reference", reference ?: JSONObject.NULL)
    put("appReference", appReference ?: JSONObject.NULL)
    // Sent under the key operator.
    put("operator", detectedOperator?.name ?: JSONObject.NULL)
    put("receivedAt", receivedAt)
    put("appVersion", appVersion)
}
