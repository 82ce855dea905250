package com.galriren.momoassistant.runtime.v2

import org.json.JSONObject

/** Job assigné par le serveur, tel que conservé dans la file [ExecutionJobQueue]. */
data class ExecutionJob(
    val id: String,
    val payload: JSONObject,
    val state: ExecutionJobState = ExecutionJobState.PENDING,
    val receivedAt: Long = System.currentTimeMillis(),
)

/** Cycle de vie d'un job dans la file ; toute issue terminale (FAILED compris) devient COMPLETED. */
enum class ExecutionJobState { PENDING, RUNNING, COMPLETED }
