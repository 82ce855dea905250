/*
 * Reads received SMS from the phone's inbox content provider within a date window, for callers of
 * SmsEvidenceSource. hasPermission only checks READ_SMS. querySmsInWindow runs the provider query
 * on the IO dispatcher and maps each row to an SmsRecord, oldest first.
 */
package com.galriren.momoassistant.core.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lit la boîte de réception SMS du téléphone (fournisseur Telephony.Sms.Inbox).
 */
class SmsEvidenceReader(private val context: Context) : SmsEvidenceSource {

    override fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Both bounds are inclusive, and sorting by date ascending gives the oldest-first order the
     * interface promises. A null cursor skips the block and yields an empty list.
     */
    override suspend fun querySmsInWindow(fromDateMillis: Long, toDateMillis: Long): List<SmsRecord> =
        withContext(Dispatchers.IO) {
            val records = mutableListOf<SmsRecord>()
            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.SUBSCRIPTION_ID),
                "${Telephony.Sms.DATE} >= ? AND ${Telephony.Sms.DATE} <= ?",
                arrayOf(fromDateMillis.toString(), toDateMillis.toString()),
                "${Telephony.Sms.DATE} ASC",
            )?.use { cursor ->
                val date = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)
                // getColumnIndexOrThrow throws IllegalArgumentException if a requested column is
                // absent. The indices are resolved once, before the loop.
                val address = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                val body = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
                val subscriptionId = cursor.getColumnIndexOrThrow(Telephony.Sms.SUBSCRIPTION_ID)
                while (cursor.moveToNext()) {
                    // The address keeps whatever nullable value the provider returns, while a null
                    // body becomes an empty string so SmsRecord.body is never null.
                    records += SmsRecord(
                        timestampMillis = cursor.getLong(date),
                        address = cursor.getString(address),
                        body = cursor.getString(body).orEmpty(),
                        // Négatif quand le téléphone ne sait pas quelle SIM a reçu le SMS.
                        subscriptionId = cursor.getInt(subscriptionId).takeIf { it >= 0 },
                    )
                }
            }
            records
        }
}
