package com.galriren.momoassistant.core.sms

/** Un SMS de la boîte de réception : date, expéditeur, corps et abonnement (SIM) qui l'a reçu. */
data class SmsRecord(
    val timestampMillis: Long,
    val address: String?,
    val body: String,
    val subscriptionId: Int? = null,
)

/** Accès en lecture seule aux SMS reçus sur une fenêtre de temps. */
interface SmsEvidenceSource {
    /** READ_SMS accordée ; ne la demande jamais. */
    fun hasPermission(): Boolean

    /** SMS reçus entre [fromDateMillis] et [toDateMillis] inclus, du plus ancien au plus récent. */
    suspend fun querySmsInWindow(fromDateMillis: Long, toDateMillis: Long): List<SmsRecord>
}
