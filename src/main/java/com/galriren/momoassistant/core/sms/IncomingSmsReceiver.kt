/*
 * Reacts to SMS-received broadcasts by queuing one SmsReconciliationWorker run through
 * WorkManager. It asks for expedited execution and falls back to ordinary work when the expedited
 * quota is used up.
 */
package com.galriren.momoassistant.core.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

class IncomingSmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored, so only new SMS trigger work.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        Log.d(TAG, "SMS_RECEIVED reçu, enfilage de SmsReconciliationWorker (expedited)")

        val request = OneTimeWorkRequestBuilder<SmsReconciliationWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // Plain enqueue with no unique-work name, so several SMS in quick succession each queue
        // their own run.
        WorkManager.getInstance(context).enqueue(request)
    }

    private companion object {
        const val TAG = "TgaIncomingSms"
    }
}
