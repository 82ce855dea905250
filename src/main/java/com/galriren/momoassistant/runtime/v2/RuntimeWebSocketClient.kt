package com.galriren.momoassistant.runtime.v2

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket du runtime v2, authentifié par le JWT. À l'ouverture il appelle [onConnected] ; chaque
 * message texte part vers [eventDispatcher]. Sur échec ou fermeture côté serveur, il se reconnecte
 * dans [scope] avec un délai croissant, jusqu'à [disconnect].
 */
class RuntimeWebSocketClient(
    private val okHttpClient: OkHttpClient,
    private val scope: CoroutineScope,
    val eventDispatcher: WebSocketEventDispatcher,
) {
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    var onConnected: (() -> Unit)? = null

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val lock = Any()
    private var webSocket: WebSocket? = null
    private var url: String? = null
    private var token: String? = null
    private var attempt = 0
    private var generation = 0
    private var reconnectJob: Job? = null

    val isConnected: Boolean get() = _connectionState.value == ConnectionState.CONNECTED

    /** Ouvre (ou rouvre avec un nouveau jeton) la connexion vers [url]. */
    fun connect(url: String, token: String) {
        synchronized(lock) {
            this.url = url
            this.token = token
            attempt = 0
            reconnectJob?.cancel()
            webSocket?.cancel()
            open()
        }
    }

    /** Ferme la connexion et arrête les reconnexions. */
    fun disconnect() {
        synchronized(lock) {
            url = null
            token = null
            generation++
            reconnectJob?.cancel()
            webSocket?.close(1000, "déconnexion")
            webSocket = null
            _connectionState.value = ConnectionState.DISCONNECTED
        }
    }

    private fun open() {
        val target = url ?: return
        val gen = ++generation
        _connectionState.value = ConnectionState.CONNECTING
        val request = Request.Builder()
            .url(target)
            .header("Authorization", "Bearer $token")
            .build()
        webSocket = okHttpClient.newWebSocket(request, Listener(gen))
    }

    private fun scheduleReconnect(gen: Int) {
        synchronized(lock) {
            if (gen != generation || url == null) return
            webSocket = null
            _connectionState.value = ConnectionState.DISCONNECTED
            val delayMs = (1000L shl attempt.coerceAtMost(5)).coerceAtMost(MAX_BACKOFF_MS)
            attempt++
            reconnectJob = scope.launch {
                delay(delayMs)
                synchronized(lock) { if (gen == generation) open() }
            }
        }
    }

    private inner class Listener(private val gen: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (gen != generation) return
                attempt = 0
                _connectionState.value = ConnectionState.CONNECTED
            }
            Log.i(TAG, "WebSocket runtime connecté")
            onConnected?.invoke()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (gen == generation) eventDispatcher.dispatch(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "WebSocket runtime fermé ($code)")
            scheduleReconnect(gen)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WebSocket runtime en échec : ${t.message}")
            scheduleReconnect(gen)
        }
    }

    private companion object {
        const val TAG = "RuntimeWebSocketClient"
        const val MAX_BACKOFF_MS = 30_000L
    }
}
