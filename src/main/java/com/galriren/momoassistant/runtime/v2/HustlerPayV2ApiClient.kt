package com.galriren.momoassistant.runtime.v2

import com.galriren.momoassistant.core.security.trust.DeviceTrustHeartbeatPayload
import com.galriren.momoassistant.data.local.prefs.RuntimeDevicePrefs
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Réponse non-2xx du serveur runtime ; [statusCode] permet de se reconnecter sur 401. */
class HustlerPayApiException(val statusCode: Int, message: String) : IOException(message)

/**
 * Client REST de l'API runtime v2 (OkHttp + org.json, sur Dispatchers.IO).
 * L'URL de base est relue à chaque appel dans [RuntimeDevicePrefs] ; le JWT et le runtimeId aussi,
 * sauf pour [sendHeartbeat] qui les reçoit. Chaque échange est journalisé dans [diagnostics].
 */
class HustlerPayV2ApiClient(
    private val client: OkHttpClient,
    private val runtimeDevicePrefs: RuntimeDevicePrefs,
    private val diagnostics: RuntimeDiagnostics,
) {
    /** Identité renvoyée par le bootstrap. */
    data class BootstrapResult(val nodeId: String, val runtimeId: String, val token: String)

    /** Connexion : renvoie le JWT ; [baseUrl] vise un serveur pas encore enregistré dans les préférences. */
    suspend fun login(email: String, password: String, baseUrl: String? = null): String =
        call("POST", "/api/v2/auth/login", JSONObject().put("email", email).put("password", password), token = null, baseUrl)
            .getString("token")

    /** Nouvelle connexion avec les identifiants enregistrés (après un 401) ; enregistre et renvoie le JWT, null sans identifiants. */
    suspend fun loginAgain(): String? {
        val email = runtimeDevicePrefs.getEmail() ?: return null
        val password = runtimeDevicePrefs.getPassword() ?: return null
        return login(email, password).also { runtimeDevicePrefs.saveJwtToken(it) }
    }

    suspend fun bootstrap(
        agentVersion: String,
        device: JSONObject,
        telemetry: JSONObject,
        deviceTrust: DeviceTrustHeartbeatPayload?,
    ): BootstrapResult {
        val body = JSONObject()
            .put("agentVersion", agentVersion)
            .put("device", device)
            .put("telemetry", telemetry)
            .put("deviceTrust", deviceTrust?.toJson() ?: JSONObject.NULL)
        val json = call("POST", "/api/v2/runtime/bootstrap", body)
        return BootstrapResult(json.getString("nodeId"), json.getString("runtimeId"), json.getString("token"))
    }

    /** Enregistre les SIMs du runtime courant ; renvoie la liste acceptée par le serveur. */
    suspend fun registerSims(sims: JSONArray): JSONArray =
        call("POST", "/api/v2/runtime/${runtimeId()}/sims", JSONObject().put("sims", sims))
            .optJSONArray("sims") ?: JSONArray()

    suspend fun fetchConfig(): JSONObject = call("GET", "/api/v2/runtime/${runtimeId()}/config", null)

    suspend fun sendHeartbeat(
        deviceToken: String,
        runtimeId: String,
        agentVersion: String,
        telemetry: JSONObject,
        deviceTrustReport: DeviceTrustHeartbeatPayload?,
    ) {
        val body = JSONObject()
            .put("runtimeId", runtimeId)
            .put("agentVersion", agentVersion)
            .put("telemetry", telemetry)
            .put("deviceTrust", deviceTrustReport?.toJson() ?: JSONObject.NULL)
        call("POST", "/api/v2/runtime/$runtimeId/heartbeat", body, token = deviceToken)
    }

    /** Jobs assignés à ce runtime et pas encore rapportés : `[{id, payload}]`. */
    suspend fun fetchAssignedJobs(): JSONArray =
        call("GET", "/api/v2/runtime/${runtimeId()}/jobs", null).optJSONArray("jobs") ?: JSONArray()

    suspend fun reportJobResult(jobId: String, result: JSONObject) {
        call("POST", "/api/v2/jobs/$jobId/result", result)
    }

    suspend fun postEvent(eventType: String, schemaVersion: Int, payload: JSONObject) {
        val body = JSONObject()
            .put("eventType", eventType)
            .put("schemaVersion", schemaVersion)
            .put("payload", payload)
        call("POST", "/api/v2/runtime/${runtimeId()}/events", body)
    }

    /** Adresse WebSocket dérivée de l'URL de base (http → ws), ou null si aucune URL n'est configurée. */
    fun webSocketUrl(): String? =
        runtimeDevicePrefs.getBaseUrl()?.trimEnd('/')?.replaceFirst(Regex("^http"), "ws")?.plus("/api/v2/runtime/ws")

    private fun DeviceTrustHeartbeatPayload.toJson(): JSONObject = JSONObject()
        .put("reportId", reportId)
        .put("score", score)
        .put("level", level)
        .put("status", status)
        .put("threats", JSONArray(threats))
        .put("timestamp", timestamp)
        .put("totalDurationMs", totalDurationMs)
        .put("policyVersion", policyVersion)
        .put("schemaVersion", schemaVersion)
        .put("reportVersion", reportVersion)

    private fun runtimeId(): String =
        runtimeDevicePrefs.getRuntimeId() ?: throw IllegalStateException("Runtime non initialisé (runtimeId absent)")

    private suspend fun call(
        method: String,
        path: String,
        body: JSONObject?,
        token: String? = runtimeDevicePrefs.getJwtToken(),
        serverUrl: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val baseUrl = (serverUrl ?: runtimeDevicePrefs.getBaseUrl())?.trimEnd('/')
            ?: throw IllegalStateException("URL du serveur runtime non configurée")
        val builder = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.toString()?.toRequestBody(JSON))
        if (token != null) builder.header("Authorization", "Bearer $token")
        val startedAt = System.currentTimeMillis()
        try {
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val durationMs = System.currentTimeMillis() - startedAt
                diagnostics.record("$method $path", response.code.toString(), "${durationMs} ms")
                if (!response.isSuccessful) {
                    throw HustlerPayApiException(response.code, "HTTP ${response.code} sur $method $path")
                }
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        } catch (e: IOException) {
            if (e !is HustlerPayApiException) {
                diagnostics.record("$method $path", "ERREUR", e.message ?: e.javaClass.simpleName)
            }
            throw e
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
