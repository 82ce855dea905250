package com.galriren.momoassistant.runtime.v2

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** File FIFO en mémoire des jobs, protégée par un Mutex et dédupliquée par identifiant de job. */
class ExecutionJobQueue {
    private val mutex = Mutex()
    private val _jobs = MutableStateFlow<List<ExecutionJob>>(emptyList())
    val jobs: StateFlow<List<ExecutionJob>> = _jobs.asStateFlow()

    /** Ajoute le job en fin de file ; false si un job de même id est déjà connu. */
    suspend fun enqueue(job: ExecutionJob): Boolean = mutex.withLock {
        if (_jobs.value.any { it.id == job.id }) return@withLock false
        _jobs.value = _jobs.value + job
        true
    }

    /** Le plus ancien job PENDING, sans le retirer. */
    suspend fun peekNextPending(): ExecutionJob? = mutex.withLock {
        _jobs.value.firstOrNull { it.state == ExecutionJobState.PENDING }
    }

    suspend fun updateState(jobId: String, state: ExecutionJobState) = mutex.withLock {
        _jobs.value = _jobs.value.map { if (it.id == jobId) it.copy(state = state) else it }
    }
}
