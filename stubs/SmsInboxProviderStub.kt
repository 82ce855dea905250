// Stand-in for the phone's SMS inbox (the Telephony.Sms content provider, authority "sms"), which
// Robolectric lacks: an in-memory inbox that tests and the start command fill with operator SMS.
// Answers the app's date-window queries on content://sms/inbox. Installed by tests and the start
// command only, never by the app.
package com.galriren.momoassistant.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

class SmsInboxProviderStub : ContentProvider() {

    /** [subscriptionId]: the SIM that received the SMS (column sub_id); by default 1, the tests' SIM. */
    data class Sms(val address: String, val body: String, val date: Long, val subscriptionId: Int = 1)

    companion object {
        val inbox = CopyOnWriteArrayList<Sms>()

        /** Registers the inbox for the authority "sms" and empties it. */
        fun install() {
            inbox.clear()
            Robolectric.setupContentProvider(SmsInboxProviderStub::class.java, "sms")
        }

        fun deliver(address: String, body: String, date: Long = System.currentTimeMillis(), subscriptionId: Int = 1) {
            inbox += Sms(address, body, date, subscriptionId)
        }
    }

    override fun onCreate(): Boolean = true

    /** Understands the selection "date >= ? AND date <= ?" (both bounds inclusive); other selections list all. */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val columns = projection ?: arrayOf(Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.SUBSCRIPTION_ID)
        val from = selectionArgs?.getOrNull(0)?.toLongOrNull() ?: Long.MIN_VALUE
        val to = selectionArgs?.getOrNull(1)?.toLongOrNull() ?: Long.MAX_VALUE
        val cursor = MatrixCursor(columns)
        inbox.filter { it.date in from..to }.sortedBy { it.date }.forEach { sms ->
            cursor.addRow(columns.map { column ->
                when (column) {
                    Telephony.Sms.DATE -> sms.date
                    Telephony.Sms.ADDRESS -> sms.address
                    Telephony.Sms.BODY -> sms.body
                    Telephony.Sms.SUBSCRIPTION_ID -> sms.subscriptionId
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
