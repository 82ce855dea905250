package com.galriren.momoassistant.service.accessibility

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.galriren.momoassistant.TgaMomoApplication

class TgaAccessibilityService : AccessibilityService() {

    private val nodeMatcher: DialerNodeMatcher = GenericTextDialerNodeMatcher()
    private val nodeScanner = UssdNodeScanner(nodeMatcher)
    private val eventRouter = UssdAccessibilityEventRouter(nodeScanner)

    private val sessionManager: UssdSessionManager by lazy {
        (application as TgaMomoApplication).container.ussdSessionManager
    }

    private val bridge: AccessibilityUssdBridge by lazy {
        AccessibilityUssdBridge(
            sessionManager = sessionManager,
            diagnosticTraceStore = (application as TgaMomoApplication).container.diagnosticTraceStore
        )
    }

    private val actionDispatcher: AccessibilityUssdActionDispatcher by lazy {
        AccessibilityUssdActionDispatcher(
            context = this,
            rootProvider = { rootInActiveWindow },
            windowsProvider = { windows?.mapNotNull { it.root } ?: emptyList() },
            nodeScanner = nodeScanner,
            actionPerformer = UssdActionPerformer(),
            backAction = { performGlobalAction(GLOBAL_ACTION_BACK) }
        )
    }

    private val overlayHost = object : AccessibilityOverlayHost {
        override fun addOverlayView(view: View, params: WindowManager.LayoutParams) {
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        }

        override fun removeOverlayView(view: View) {
            (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view)
        }
    }

    // Receiver de commandes de DIAGNOSTIC.
    // Commandes ADB :
    //   adb shell am broadcast -a com.galriren.momoassistant.DEBUG_DIAL --es code "*171#"
    //   adb shell am broadcast -a com.galriren.momoassistant.DEBUG_CLICK
    private val debugReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_DEBUG_DIAL -> {
                    val code = intent.getStringExtra(EXTRA_CODE) ?: "*171#"
                    Log.d(TAG, "DEBUG_DIAL code=$code")
                    actionDispatcher.dial(code)
                }
                ACTION_DEBUG_CLICK -> {
                    Log.d(TAG, "DEBUG_CLICK diagnostic=${actionDispatcher.diagnoseClickTarget()}")
                }
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val internal = eventRouter.route(event)
        bridge.onEvent(internal)

        // Diagnostics Accessibility : type, package et classe de l'événement,
        // événement interne produit et état de la session.
        Log.d(
            TAG,
            "event=${event.eventType} " +
                "package=${event.packageName} " +
                "class=${event.className} -> internal=$internal " +
                "session=${sessionManager.currentState}"
        )
    }

    override fun onInterrupt() {
        Log.d(TAG, "onInterrupt")
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(TAG, "onServiceConnected : service Accessibility actif, dispatcher publié dans AppContainer")
        (application as TgaMomoApplication).container.liveUssdActionDispatcher = actionDispatcher
        (application as TgaMomoApplication).container.accessibilityOverlayHost = overlayHost
        // Commandes ADB de diagnostic : seulement dans une build débogable.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) registerDebugReceiver()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy : service Accessibility coupé, dispatcher retiré de AppContainer")
        (application as TgaMomoApplication).container.liveUssdActionDispatcher = null
        (application as TgaMomoApplication).container.accessibilityOverlayHost = null
        if (debugReceiverRegistered) unregisterReceiver(debugReceiver)
        super.onDestroy()
    }

    private var debugReceiverRegistered = false

    private fun registerDebugReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_DEBUG_DIAL)
            addAction(ACTION_DEBUG_CLICK)
        }
        // Seul un émetteur qui détient DUMP (le shell d'ADB) est entendu, pas les autres applications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(debugReceiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(debugReceiver, filter, Manifest.permission.DUMP, null)
        }
        debugReceiverRegistered = true
    }

    private companion object {
        const val TAG = "TgaAccessibilityService"
        const val ACTION_DEBUG_DIAL = "com.galriren.momoassistant.DEBUG_DIAL"
        const val ACTION_DEBUG_CLICK = "com.galriren.momoassistant.DEBUG_CLICK"
        const val EXTRA_CODE = "code"
    }
}
