/*
 * Drives a whole cash-out USSD session through the container's executor, the accessibility
 * dispatcher and TgaAccessibilityService, against OperatorUssdPhoneStub, which shows scripted
 * operator screens and pushes each one to the service as an accessibility event. Every session
 * test except the unknown-code one goes through run(). That helper starts the executor on a
 * background coroutine, hands the PIN over the container's PIN channel, and keeps idling the main
 * looper until a result arrives. The phone answers on its own network thread about 300 ms after
 * each dial or send, so the polling loop and its onPoll hook are where tests inject a cancellation
 * or a closed dialog. Overlay clicks are posted to the main looper and run when the loop idles it.
 */
package com.galriren.momoassistant.service.accessibility

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.ussd.UssdExecutionContext
import com.galriren.momoassistant.core.ussd.UssdExecutionResult
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.recipientConfirmationPolicy
import com.galriren.momoassistant.stubs.OperatorUssdPhoneStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Une opération USSD de bout en bout : exécuteur, dispatcher Accessibility et service
 * (routeur + pont) face au stand-in des menus de l'opérateur.
 */
@RunWith(RobolectricTestRunner::class)
class UssdOperationTest {

    private val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
    private val c = app.container
    private val phone = OperatorUssdPhoneStub(app)
    private val service = Robolectric.setupService(TgaAccessibilityService::class.java)
    /**
     * Built from the phone's context, root and back action, so dial intents, node lookups and back
     * presses all land on the phone object; an empty window list leaves rootProvider as the only
     * source of nodes.
     */
    private val dispatcher = AccessibilityUssdActionDispatcher(
        context = phone.context,
        rootProvider = phone::root,
        windowsProvider = { emptyList() },
        nodeScanner = UssdNodeScanner(GenericTextDialerNodeMatcher()),
        actionPerformer = UssdActionPerformer(),
        backAction = phone::pressBack,
    )
    /**
     * cashOut() copies this id into each transaction, and run() resolves the flow, the parsers and
     * the catalog from this same profile.
     */
    private val profile = NetworkProfile(id = 7, name = "MTN Bénin", country = Country.BENIN, operatorLabel = "MTN")

    init {
        // Every screen the phone builds reaches the real accessibility service through this sink,
        // so the service sees the dialog and progress events as the executor runs.
        phone.eventSink = service::onAccessibilityEvent
        // Six prompts expect six inputs; once six are recorded the phone shows finalText instead.
        // For example, the inputs 2, 2, 97000000, 97000000, 5000, 12345 end on the success text,
        // while any other last input ends on the PIN failure text.
        phone.answer("*880#", OperatorUssdPhoneStub.Service(
            listOf(
                "Menu agent\n1. Solde\n2. Retrait",
                "1. Dépôt\n2. Retrait client",
                "Numéro du client",
                "Confirmez le numéro",
                "Montant",
                "Retrait de 5000 FCFA pour KOFFI DOSSOU 22997000000. Entrez votre PIN",
            ),
        ) { inputs ->
            if (inputs.last() == "12345") "Retrait effectué avec succès. Available Balance: XOF 120,000.00"
            else "Echec : PIN incorrect"
        })
    }

    private fun cashOut(contactName: String) = Transaction(
        phoneNumber = "97000000", contactName = contactName, country = Country.BENIN,
        operator = Operator.MTN, transactionType = TransactionType.CASH_OUT, amount = 5000.0,
        networkProfileId = profile.id,
    )

    /** Exécute comme le use case (PIN par le canal, confirmation CHK-3) en faisant tourner le looper principal. */
    private fun run(tx: Transaction, pin: String, onPoll: () -> Unit = {}): UssdExecutionResult {
        // The !! throws at once if the catalog has no flow for a CASH_OUT on this profile.
        val flow = c.ussdProviderRegistry.getCatalog(profile).getFlow(tx)!!
        val confirmationParser = c.confirmationParserRegistry.resolve(profile)
        // The prompter gets the name that the profile's confirmation parser extracts from the
        // operator's screen text, next to the transaction's own contactName.
        val confirm: suspend (String) -> Boolean = { text ->
            c.recipientConfirmationPrompter.confirm(
                tx, recipientConfirmationPolicy(tx.transactionType), confirmationParser.extractRecipientName(text),
            )
        }
        // The executor runs off the test thread so that this thread stays free to idle the main
        // looper below.
        val job = CoroutineScope(Dispatchers.Default).async {
            coroutineScope {
                // The PIN is sent from a separate child, so that the executor can take it from the
                // channel whenever it reaches that step.
                val sender = launch { c.pinHandoffChannel.send(pin.toCharArray()) }
                val result = c.ussdExecutor.execute(
                    flow = flow, sessionId = "session-test", dispatcher = dispatcher,
                    sessionManager = c.ussdSessionManager, pinChannel = c.pinHandoffChannel,
                    context = UssdExecutionContext(tx.phoneNumber, "5000", ""), debugTrace = c.ussdDebugTrace,
                    confirmRecipient = confirm, responseParser = c.ussdResponseParserRegistry.resolve(profile),
                    diagnosticTraceStore = c.diagnosticTraceStore,
                )
                // If the session ended before the PIN was taken, this cancels a send that is still
                // suspended; without it coroutineScope would wait for that child.
                sender.cancel()
                result
            }
        }
        // Idling runs main-looper work such as handler posts from the service or the overlay, and
        // onPoll lets a test act between phone screens.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            onPoll()
            Thread.sleep(20)
        }
        // The job is already complete here; await only returns its value or rethrows a failure
        // from execute.
        return runBlocking { job.await() }
    }

    @Test
    fun cashOutWalksTheMenuTypesPinAndReadsTheResult() {
        val result = run(cashOut("Koffi Dossou"), pin = "12345")

        assertEquals(UssdExecutionResult.Completed, result)
        assertEquals(listOf("*880#"), phone.dialledCodes)
        // The phone number appears twice because the script asks for it and then for its
        // confirmation.
        assertEquals(listOf("2", "2", "97000000", "97000000", "5000", "12345"), phone.inputs)
        val text = c.ussdSessionManager.lastObservedText!!
        val parser = c.ussdResponseParserRegistry.resolve(profile)
        assertEquals(TransactionStatus.SUCCESS, parser.classify(text))
        // The final text's "XOF 120,000.00" must parse to 120000.0.
        assertEquals(120_000.0, parser.parseBalance(text)!!.balance, 0.001)
        // Suivi en direct : état final et trace des steps, sans jamais le PIN.
        assertEquals(UssdSessionState.SESSION_COMPLETED, c.ussdSessionManager.currentState)
        val steps = c.ussdDebugTrace.steps.value
        // SelectSim(MTN) is traced but sends nothing to the phone, so the trace has nine steps
        // against six phone inputs.
        assertEquals(
            listOf("Dial(*880#)", "SelectSim(MTN)", "SendMenuInput(2)", "SendMenuInput(2)", "SendPhoneNumber",
                "SendPhoneNumber", "SendAmount", "SendPin", "CaptureResult"),
            steps.map { it.label },
        )
        // Only a masked label is traced for the PIN, and the next check confirms the digits never
        // appear anywhere in the trace.
        assertEquals("<PIN 5 chiffres>", steps.first { it.label == "SendPin" }.sentValue)
        assertFalse(steps.toString().contains("12345"))
    }

    @Test
    fun wrongPinEndsWithTheOperatorsFailureText() {
        assertEquals(UssdExecutionResult.Failed, run(cashOut("Koffi Dossou"), pin = "99999"))
        val parser = c.ussdResponseParserRegistry.resolve(profile)
        assertEquals(TransactionStatus.FAILED, parser.classify(c.ussdSessionManager.lastObservedText))
    }

    @Test
    fun agentRefusingAnotherRecipientNameCancelsBeforeThePin() {
        val shown = mutableListOf<String>()
        var removed = false
        // addOverlayView records every text shown and posts a click on "Annuler". The click runs
        // only when run() idles the main looper, and first() throws if the overlay has no such
        // button.
        c.accessibilityOverlayHost = object : AccessibilityOverlayHost {
            override fun addOverlayView(view: View, params: WindowManager.LayoutParams) {
                shown += texts(view)
                Handler(Looper.getMainLooper()).post { buttons(view).first { it.text == "Annuler" }.performClick() }
            }

            override fun removeOverlayView(view: View) {
                removed = true
            }
        }

        val result = run(cashOut("Awa Sow"), pin = "12345")

        assertEquals(UssdExecutionResult.CancelledByUser, result)
        // The overlay must show the name read from the operator's PIN prompt, which differs from
        // the contact "Awa Sow".
        assertTrue(shown.joinToString().contains("KOFFI DOSSOU"))
        assertTrue(removed)
        assertFalse("le PIN n'est pas envoyé", "12345" in phone.inputs)
        assertEquals(UssdSessionState.CANCELLED_BY_USER, c.ussdSessionManager.currentState)
    }

    @Test
    fun agentCancellationClosesTheDialogAndReturnsToTheApp() {
        var requested = false
        // The hook fires once, after the two menu choices are recorded, while later screens are
        // still pending.
        val result = run(cashOut("Koffi Dossou"), pin = "12345") {
            if (!requested && phone.inputs.size >= 2) {
                c.ussdSessionManager.requestCancellation()
                requested = true
            }
        }

        assertEquals(UssdExecutionResult.CancelledByUser, result)
        // sessionCancelled is set only by the phone's cancel path (back press or Annuler), and
        // returnedToApp only by a non-dial activity start through phone.context.
        assertTrue(phone.sessionCancelled)
        assertTrue(phone.returnedToApp)
        assertFalse("12345" in phone.inputs)
    }

    @Test
    fun dialogClosedWhileTheNetworkAnswersEndsTheSessionAsLost() {
        var lost = false
        val started = System.currentTimeMillis()
        val result = run(cashOut("Koffi Dossou"), pin = "12345") {
            // The hook waits until three inputs are in and the manager is waiting for the network,
            // then reports the dialer in front. This is what the phone would show if its dialog
            // were dismissed.
            if (!lost && phone.inputs.size >= 3 && c.ussdSessionManager.currentState == UssdSessionState.WAITING_FOR_NETWORK) {
                // Le système ferme le dialog USSD : le composeur revient au premier plan.
                service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                    packageName = "com.android.dialer"
                    className = "com.android.dialer.DialtactsActivity"
                })
                lost = true
            }
        }

        assertEquals(UssdExecutionResult.SessionLost, result)
        // The session must be declared lost well inside 20 s of starting.
        assertTrue(System.currentTimeMillis() - started < 20_000)
    }

    @Test
    fun debugDialIsHeardOnlyFromASenderHoldingDump() {
        // Debuggable is set before onServiceConnected, which is called by reflection because the
        // service is only set up, not connected.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        val dial = Intent("com.galriren.momoassistant.DEBUG_DIAL").putExtra("code", "*880#")

        app.sendBroadcast(dial)
        shadowOf(Looper.getMainLooper()).idle()
        // Without the DUMP permission, the broadcast must start no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app).grantPermissions(Manifest.permission.DUMP)
        app.sendBroadcast(dial)
        shadowOf(Looper.getMainLooper()).idle()
        // The '#' of the code is percent-encoded as %23 in the tel: URI.
        assertEquals("tel:*880%23", shadowOf(app).nextStartedActivity?.dataString)
    }

    @Test
    fun unknownCodeEndsFailedOnThePhonesErrorDialog() {
        // No service is registered on this phone, so pressing call shows the MMI error dialog with
        // only an OK button.
        val other = OperatorUssdPhoneStub(app).also { it.eventSink = service::onAccessibilityEvent }
        val unknown = AccessibilityUssdActionDispatcher(
            other.context, other::root, { emptyList() }, UssdNodeScanner(GenericTextDialerNodeMatcher()),
            UssdActionPerformer(), other::pressBack,
        )
        val flow = c.ussdProviderRegistry.getCatalog(profile).getFlow(cashOut("Koffi Dossou"))!!
        // This test calls execute directly, with no PIN sender, confirmation or response parser,
        // and with no looper idling.
        val result = runBlocking(Dispatchers.Default) {
            c.ussdExecutor.execute(
                flow, "session-err", unknown, c.ussdSessionManager, c.pinHandoffChannel,
                UssdExecutionContext("97000000", "5000", ""),
            )
        }
        assertEquals(UssdExecutionResult.Failed, result)
        assertEquals(UssdSessionState.FAILED, c.ussdSessionManager.currentState)
    }

    /**
     * Collects TextView texts depth-first; Button extends TextView, so button labels are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Collects Buttons depth-first through nested ViewGroups.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
