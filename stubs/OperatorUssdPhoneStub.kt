// Stand-in for the phone's dialer and the operator's USSD menus, which Robolectric lacks: answers
// a dialled code with scripted menu screens shown as AccessibilityNodeInfo trees (dialog text,
// input field, Annuler/Envoyer buttons) and reports each screen as an AccessibilityEvent. It is
// driven only through the app's own AccessibilityUssdActionDispatcher (context, rootProvider,
// backAction) and fed to the app's own router/bridge through [eventSink]. Installed by tests and
// the start command only, never by the app.
package com.galriren.momoassistant.stubs

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityRecord
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class OperatorUssdPhoneStub(base: Context) {

    /**
     * Un service USSD de l'opérateur : une invite par saisie attendue, puis le texte final
     * calculé à partir des saisies reçues.
     */
    class Service(val prompts: List<String>, val finalText: (inputs: List<String>) -> String)

    private val services = mutableMapOf<String, Service>()

    /** Where screen events go (the app's router + bridge, or TgaAccessibilityService). */
    @Volatile var eventSink: (AccessibilityEvent) -> Unit = {}

    /** Values sent with "Envoyer", in order (the PIN included, for checks by the test). */
    val inputs = CopyOnWriteArrayList<String>()
    val dialledCodes = CopyOnWriteArrayList<String>()
    @Volatile var returnedToApp = false
        private set
    @Volatile var sessionCancelled = false
        private set

    @Volatile private var root: AccessibilityNodeInfo? = null
    @Volatile private var pendingCode: String? = null
    @Volatile private var service: Service? = null
    @Volatile private var typed: String = ""

    /** Context handed to the dispatcher: ACTION_DIAL opens this dialer, other starts bring the app back. */
    val context: Context = object : ContextWrapper(base) {
        override fun startActivity(intent: Intent) {
            if (intent.action == Intent.ACTION_DIAL) openDialer(Uri.decode(intent.data?.schemeSpecificPart.orEmpty()))
            else returnedToApp = true
        }
    }

    fun answer(code: String, service: Service) {
        services[code] = service
    }

    /** rootInActiveWindow of the phone. */
    fun root(): AccessibilityNodeInfo? = root

    /** GLOBAL_ACTION_BACK: closes the dialog on screen. */
    fun pressBack(): Boolean {
        if (service != null) cancelSession()
        return true
    }

    private fun openDialer(code: String) {
        pendingCode = code
        root = node("android.widget.FrameLayout").also { screen ->
            screen.add(node("android.widget.TextView", text = code))
            screen.add(button("android.widget.ImageButton", desc = "Appeler") { callPressed() })
        }.sealed()
        emit("com.android.dialer", "com.android.dialer.DialtactsActivity")
    }

    private fun callPressed() {
        val code = pendingCode ?: return
        dialledCodes += code
        val found = services[code]
        if (found == null) {
            network { showDialog("Problème de connexion ou code MMI non valide.", withInput = false) }
            return
        }
        service = found
        inputs.clear()
        network { showNext() }
    }

    /** The network answers a little later, as a real operator does, behind a progress dialog. */
    private fun network(answer: () -> Unit) {
        root = node("android.widget.FrameLayout").also { it.add(node("android.widget.TextView", text = "USSD code running…")) }.sealed()
        emit("com.android.phone", "android.app.ProgressDialog", "USSD code running…")
        network.schedule({ answer() }, NETWORK_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    private fun showNext() {
        val current = service ?: return
        val step = inputs.size
        if (step < current.prompts.size) showDialog(current.prompts[step], withInput = true)
        else showDialog(current.finalText(inputs.toList()), withInput = false)
    }

    private fun showDialog(text: String, withInput: Boolean) {
        typed = ""
        root = node("android.widget.FrameLayout").also { dialog ->
            dialog.add(node("android.widget.TextView", text = text))
            if (withInput) {
                dialog.add(node("android.widget.EditText", editable = true) { action, args ->
                    if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                        // Copied at once: the app wipes the PIN array right after this call.
                        typed = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString().orEmpty()
                        true
                    } else false
                })
                dialog.add(button("android.widget.Button", text = "Annuler") { cancelSession() })
                dialog.add(button("android.widget.Button", text = "Envoyer") { send() })
            } else {
                dialog.add(button("android.widget.Button", text = "OK") { closeDialog() })
            }
        }.sealed()
        emit("com.android.phone", "android.app.AlertDialog", text)
    }

    private fun send() {
        inputs += typed
        network { showNext() }
    }

    private companion object {
        const val NETWORK_DELAY_MS = 300L
        val network: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "operator-ussd-stub").apply { isDaemon = true }
        }
    }

    private fun cancelSession() {
        sessionCancelled = true
        closeDialog()
    }

    private fun closeDialog() {
        service = null
        root = null
        emit("com.android.dialer", "com.android.dialer.DialtactsActivity")
    }

    private fun emit(packageName: String, className: String, text: String? = null) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = packageName
        event.className = className
        text?.let { event.text.add(it) }
        root?.let { Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(it) }
        eventSink(event)
    }

    private fun AccessibilityNodeInfo.add(child: AccessibilityNodeInfo) =
        Shadow.extract<ShadowAccessibilityNodeInfo>(this).addChild(child)

    /** Nodes handed out by the system are sealed (read-only), as text searches require. */
    private fun AccessibilityNodeInfo.sealed(): AccessibilityNodeInfo = apply {
        for (i in 0 until childCount) getChild(i).sealed()
        AccessibilityNodeInfo::class.java.getMethod("setSealed", Boolean::class.javaPrimitiveType).invoke(this, true)
    }

    private fun node(
        className: String,
        text: String? = null,
        desc: String? = null,
        clickable: Boolean = false,
        editable: Boolean = false,
        onAction: ((Int, Bundle?) -> Boolean)? = null,
    ): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
        this.className = className
        this.text = text
        contentDescription = desc
        isClickable = clickable
        isEditable = editable
        isEnabled = true
        isVisibleToUser = true
        if (onAction != null) {
            Shadow.extract<ShadowAccessibilityNodeInfo>(this).setOnPerformActionListener { action, args -> onAction(action, args) }
        }
    }

    private fun button(
        className: String,
        text: String? = null,
        desc: String? = null,
        onClick: () -> Unit,
    ): AccessibilityNodeInfo = node(className, text, desc, clickable = true) { action, _ ->
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            onClick()
            true
        } else false
    }
}
