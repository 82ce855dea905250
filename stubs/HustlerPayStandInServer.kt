/*
 * Stand-in for the HustlerPay runtime server (REST API v2 + WebSocket push), outside the app.
 * In-memory bookkeeping of accounts, tokens, runtimes, SIMs, heartbeats, jobs, results and events,
 * served on loopback by OkHttp's MockWebServer. Installed by tests and the start command only:
 * the app reaches it through the RuntimeDevicePrefs base-URL setting.
 */
package com.galriren.momoassistant.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class HustlerPayStandInServer {

    class Runtime(val runtimeId: String, val nodeId: String, val email: String, val deviceKey: String) {
        @Volatile var sims: JSONArray = JSONArray()
        @Volatile var config: JSONObject = JSONObject().put("heartbeatIntervalMinutes", 15)
        val heartbeats = CopyOnWriteArrayList<JSONObject>()
    }

    class Job(val id: String, val runtimeId: String, val payload: JSONObject) {
        @Volatile var result: JSONObject? = null
    }

    private val server = MockWebServer()
    private val accounts = ConcurrentHashMap<String, String>()
    /** Jeton → e-mail du compte. */
    private val tokens = ConcurrentHashMap<String, String>()
    val runtimes = ConcurrentHashMap<String, Runtime>()
    val jobs = ConcurrentHashMap<String, Job>()
    private val jobOrder = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<JSONObject>()
    /** Nombre de lectures de la liste des jobs (GET jobs). */
    val jobFetches = AtomicInteger()
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    /** Démarre sur 127.0.0.1 (port 0 = libre) et renvoie l'URL de base, sans barre finale. */
    fun start(port: Int = 0): String {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return baseUrl
    }

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun shutdown() {
        sockets.values.forEach { it.close(1001, "arrêt") }
        server.shutdown()
    }

    fun addAccount(email: String, password: String) {
        accounts[email] = password
    }

    /** Ajoute un job pour [runtimeId] et pousse JOB_ASSIGNED sur son WebSocket ouvert ; renvoie l'id du job. */
    fun addJob(runtimeId: String, payload: JSONObject): String {
        val id = "job-" + UUID.randomUUID().toString().take(8)
        jobs[id] = Job(id, runtimeId, payload)
        jobOrder.add(id)
        sockets[runtimeId]?.send(JSONObject().put("type", "JOB_ASSIGNED").put("jobId", id).toString())
        return id
    }

    /** Invalide tous les jetons émis (les appels suivants reçoivent 401 jusqu'à une nouvelle connexion). */
    fun expireTokens() = tokens.clear()

    fun isSocketOpen(runtimeId: String): Boolean = sockets.containsKey(runtimeId)

    /** Coupe côté serveur tous les WebSocket ouverts (perte de connexion). */
    fun dropSockets() {
        sockets.keys.toList().forEach { id -> sockets.remove(id)?.close(1001, "coupure") }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        if (request.method == "POST" && path == "/api/v2/auth/login") {
            val email = body.optString("email")
            if (accounts[email] == null || accounts[email] != body.optString("password")) return json(401, JSONObject().put("error", "identifiants invalides"))
            return json(200, JSONObject().put("token", issueToken(email)))
        }
        val email = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return json(401, JSONObject().put("error", "jeton inconnu"))

        if (request.method == "POST" && path == "/api/v2/runtime/bootstrap") {
            val device = body.optJSONObject("device") ?: JSONObject()
            val deviceKey = "$email|${device.optString("manufacturer")}|${device.optString("model")}"
            val runtime = runtimes.values.firstOrNull { it.deviceKey == deviceKey }
                ?: Runtime("rt-" + UUID.randomUUID().toString().take(8), "node-" + UUID.randomUUID().toString().take(8), email, deviceKey)
                    .also { runtimes[it.runtimeId] = it }
            return json(200, JSONObject().put("nodeId", runtime.nodeId).put("runtimeId", runtime.runtimeId).put("token", issueToken(email)))
        }
        Regex("^/api/v2/jobs/([^/]+)/result$").find(path)?.let { m ->
            val job = jobs[m.groupValues[1]]?.takeIf { runtimes[it.runtimeId]?.email == email } ?: return json(404, JSONObject())
            job.result = body
            return json(200, JSONObject())
        }
        if (path == "/api/v2/runtime/ws") {
            val runtime = runtimes.values.firstOrNull { it.email == email } ?: return json(404, JSONObject())
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets[runtime.runtimeId] = webSocket
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    sockets.remove(runtime.runtimeId, webSocket)
                    webSocket.close(code, null)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets.remove(runtime.runtimeId, webSocket)
                }
            })
        }
        val m = Regex("^/api/v2/runtime/([^/]+)/(sims|config|heartbeat|jobs|events)$").find(path)
            ?: return json(404, JSONObject())
        val runtime = runtimes[m.groupValues[1]]?.takeIf { it.email == email } ?: return json(404, JSONObject())
        return when ("${request.method} ${m.groupValues[2]}") {
            "POST sims" -> {
                runtime.sims = body.optJSONArray("sims") ?: JSONArray()
                json(200, JSONObject().put("sims", runtime.sims))
            }
            "GET config" -> json(200, runtime.config)
            "POST heartbeat" -> {
                runtime.heartbeats.add(body)
                json(200, JSONObject())
            }
            "GET jobs" -> {
                jobFetches.incrementAndGet()
                val pending = JSONArray()
                jobOrder.mapNotNull { jobs[it] }.filter { it.runtimeId == runtime.runtimeId && it.result == null }
                    .forEach { pending.put(JSONObject().put("id", it.id).put("payload", it.payload)) }
                json(200, JSONObject().put("jobs", pending))
            }
            "POST events" -> {
                events.add(body.put("runtimeId", runtime.runtimeId))
                json(202, JSONObject())
            }
            else -> json(405, JSONObject())
        }
    }

    private fun issueToken(email: String): String = UUID.randomUUID().toString().also { tokens[it] = email }

    private fun json(code: Int, body: JSONObject): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        /** Démarrage autonome : `main [port] [email] [motDePasse]` ; affiche l'URL de base et reste actif. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = HustlerPayStandInServer()
            server.addAccount(args.getOrElse(1) { "agent@momo.test" }, args.getOrElse(2) { "motdepasse" })
            println("HustlerPay stand-in: " + server.start(args.getOrNull(0)?.toInt() ?: 0))
            Thread.currentThread().join()
        }
    }
}
