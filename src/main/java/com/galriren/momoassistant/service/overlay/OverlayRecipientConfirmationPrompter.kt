/*
 * Before the PIN goes out, asks the agent to confirm the recipient name in an Accessibility
 * overlay above the USSD dialog, and suspends until a button is pressed. confirm first compares
 * the name read on screen with an expected name and may return true at once. With no overlay host
 * it returns false. Otherwise it switches to the main thread, adds the view from buildView with
 * layoutParams, and resumes with the button's answer. The view is removed in finally, whether the
 * coroutine resumes or is cancelled.
 */
package com.galriren.momoassistant.service.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galriren.momoassistant.core.utils.toCurrencyFormat
import com.galriren.momoassistant.domain.model.RecipientConfirmationPolicy
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.usecase.RecipientConfirmationPrompter
import com.galriren.momoassistant.domain.usecase.shouldAutoConfirmRecipient
import com.galriren.momoassistant.service.accessibility.AccessibilityOverlayHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * CHK-3 : avant l'envoi du PIN, montre à l'agent le nom lu sur l'écran de l'opérateur,
 * par-dessus le dialog USSD, et attend Confirmer / Annuler.
 *
 * Confirme d'office quand [shouldAutoConfirmRecipient] le permet. Sans service
 * Accessibility (pas d'hôte d'overlay), refuse : le PIN n'est pas envoyé sans accord.
 */
class OverlayRecipientConfirmationPrompter(
    private val context: Context,
    private val hostProvider: () -> AccessibilityOverlayHost?,
) : RecipientConfirmationPrompter {

    override suspend fun confirm(
        transaction: Transaction,
        policy: RecipientConfirmationPolicy,
        recipientName: String?,
    ): Boolean {
        // The contact name is the fallback only when it is not blank. A blank contact name leaves
        // expected null, and buildView then omits the expected-name line.
        val expected = transaction.expectedRecipientDisplayName
            ?: transaction.contactName.takeIf { it.isNotBlank() }
        if (shouldAutoConfirmRecipient(recipientName, expected, policy)) return true
        val host = hostProvider() ?: return false

        return withContext(Dispatchers.Main) {
            var view: View? = null
            try {
                // The answer lambda checks isActive, so a second tap, or a tap after cancellation,
                // does not resume the continuation twice, which would throw.
                suspendCancellableCoroutine { continuation ->
                    val answer = { confirmed: Boolean ->
                        if (continuation.isActive) continuation.resume(confirmed)
                    }
                    view = buildView(transaction, recipientName, expected, answer)
                    // The view is stored in the outer var before suspending so that finally can
                    // remove it after a resume or a cancellation.
                    host.addOverlayView(view!!, layoutParams())
                }
            } finally {
                view?.let { host.removeOverlayView(it) }
            }
        }
    }

    private fun buildView(
        transaction: Transaction,
        recipientName: String?,
        expected: String?,
        answer: (Boolean) -> Unit,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(48, 48, 48, 48)
        addView(TextView(context).apply {
            text = "Confirmer le destinataire"
            textSize = 18f
        })
        addView(TextView(context).apply {
            text = buildString {
                append("Nom affiché par l'opérateur : ${recipientName ?: "(non lu)"}")
                if (expected != null) append("\nNom attendu : $expected")
                append("\nNuméro : ${transaction.phoneNumber}")
                append("\nMontant : ${transaction.amount.toCurrencyFormat(transaction.country.currencyCode)}")
            }
        })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            addView(Button(context).apply {
                text = "Annuler"
                setOnClickListener { answer(false) }
            })
            addView(Button(context).apply {
                text = "Confirmer"
                setOnClickListener { answer(true) }
            })
        })
    }

    /**
     * TYPE_ACCESSIBILITY_OVERLAY lets the panel sit above another app's dialog through the
     * Accessibility service. FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows
     * below.
     */
    private fun layoutParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.CENTER }
}
