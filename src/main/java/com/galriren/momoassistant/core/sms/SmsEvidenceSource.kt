package com.galriren.momoassistant.core.sms

/** Un SMS de la boîte de réception : date, expéditeur et corps. */
data class SmsRecord(
    val timestampMillis: Long,
    val address: String?,
    val body: String,
)

/** Accès en lecture seule aux SMS reçus sur une fenêtre de temps. */
interface SmsEvidenceSource {
    /** READ_SMS accordée ; ne la demande jamais. */
    fun hasPermission(): Boolean

    /** SMS reçus entre [fromDateMillis] et [toDateMillis] inclus, du plus ancien au plus récent. */
    suspend fun querySmsInWindow(fromDateMillis: Long, toDateMillis: Long): List<SmsRecord>
}
