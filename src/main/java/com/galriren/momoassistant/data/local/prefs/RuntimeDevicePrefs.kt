/*
 * Keeps two groups of device state in one encrypted preferences file: the registration pair with
 * the API base URL, and the V2 identity with per-job results not yet sent. Every write uses
 * apply(), so it returns before reaching disk. Getters return null for anything never saved or
 * already removed. Bootstrap status depends only on the runtime id, which saveV2Ids sets and
 * clearV2Data removes.
 */
package com.galriren.momoassistant.data.local.prefs

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Holds the device registration, the runtime identity and credentials, and the job results not
 * yet reported to the server, in EncryptedSharedPreferences.
 */
class RuntimeDevicePrefs(context: Context) {

    private companion object {
        const val PREFS_NAME = "runtime_device_secure_prefs"
        const val KEY_REMOTE_DEVICE_ID = "runtime_remote_device_id"
        const val KEY_TOKEN = "runtime_registration_token"
        const val KEY_BASE_URL = "runtime_api_base_url"

        // V2 Runtime Identity Keys
        const val KEY_NODE_ID = "v2_node_id"
        const val KEY_RUNTIME_ID = "v2_runtime_id"
        const val KEY_JWT_TOKEN = "v2_jwt_token"
        const val KEY_EMAIL = "v2_email"
        const val KEY_PASSWORD = "v2_password"
        /**
         * Joined with a job id to make one key per pending result, e.g. job id 42 gives
         * v2_unsent_result_42.
         */
        const val KEY_UNSENT_RESULT_PREFIX = "v2_unsent_result_"
    }

    /**
     * Built during construction, so creating this object creates or loads the master key and opens
     * the file on the calling thread.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names use deterministic AES256_SIV, so the same name always maps to the same stored
        // entry and lookups work; values use AES256_GCM.
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Both values share one edit and are committed together; neither clear method removes them.
     */
    fun save(remoteDeviceId: String, token: String) {
        prefs.edit()
            .putString(KEY_REMOTE_DEVICE_ID, remoteDeviceId)
            .putString(KEY_TOKEN, token)
            .apply()
    }

    fun getRemoteDeviceId(): String? {
        return prefs.getString(KEY_REMOTE_DEVICE_ID, null)
    }

    fun getRegistrationToken(): String? {
        return prefs.getString(KEY_TOKEN, null)
    }

    fun getBaseUrl(): String? {
        return prefs.getString(KEY_BASE_URL, null)
    }

    fun setBaseUrl(baseUrl: String) {
        prefs.edit().putString(KEY_BASE_URL, baseUrl).apply()
    }

    // ── V2 Runtime Identity Accessors ──

    fun getNodeId(): String? = prefs.getString(KEY_NODE_ID, null)
    fun getRuntimeId(): String? = prefs.getString(KEY_RUNTIME_ID, null)
    fun getJwtToken(): String? = prefs.getString(KEY_JWT_TOKEN, null)
    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)
    fun getPassword(): String? = prefs.getString(KEY_PASSWORD, null)
    fun getUnsentJobResult(jobId: String): String? = prefs.getString(KEY_UNSENT_RESULT_PREFIX + jobId, null)

    fun saveUnsentJobResult(jobId: String, result: String) {
        prefs.edit().putString(KEY_UNSENT_RESULT_PREFIX + jobId, result).apply()
    }

    fun clearUnsentJobResult(jobId: String) {
        prefs.edit().remove(KEY_UNSENT_RESULT_PREFIX + jobId).apply()
    }

    fun saveV2Ids(nodeId: String, runtimeId: String, jwtToken: String) {
        prefs.edit()
            .putString(KEY_NODE_ID, nodeId)
            .putString(KEY_RUNTIME_ID, runtimeId)
            .putString(KEY_JWT_TOKEN, jwtToken)
            .apply()
    }

    /**
     * Replaces only the JWT; the node and runtime ids stay as they were.
     */
    fun saveJwtToken(jwtToken: String) {
        prefs.edit()
            .putString(KEY_JWT_TOKEN, jwtToken)
            .apply()
    }

    fun saveCredentials(email: String, password: String) {
        prefs.edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun isBootstrapped(): Boolean = getRuntimeId() != null

    /**
     * Leaves the registration pair, the base URL and any unsent job results in place.
     */
    fun clearV2Data() {
        prefs.edit()
            .remove(KEY_NODE_ID)
            .remove(KEY_RUNTIME_ID)
            .remove(KEY_JWT_TOKEN)
            .remove(KEY_EMAIL)
            .remove(KEY_PASSWORD)
            .apply()
    }

    /**
     * Clears only credentials (JWT + email + password), preserving bootstrap IDs.
     */
    fun clearCredentials() {
        // The runtime id survives, so isBootstrapped stays true after this.
        prefs.edit()
            .remove(KEY_JWT_TOKEN)
            .remove(KEY_EMAIL)
            .remove(KEY_PASSWORD)
            .apply()
    }
}
