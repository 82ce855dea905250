package com.galriren.momoassistant.runtime.v2.session

import com.galriren.momoassistant.runtime.v2.ExecutionJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Represents the lifecycle of a single ExecutionJob as it moves through the
 * session pipeline. A session is a passive data holder — the manager drives
 * state transitions; steps only return results.
 */
class ExecutionSession(val job: ExecutionJob) {

    private val _state = MutableStateFlow<ExecutionSessionState>(ExecutionSessionState.Claimed)
    val state: StateFlow<ExecutionSessionState> = _state.asStateFlow()

    /**
     * History starts with the same Claimed entry as the state flow, so it holds every state the
     * session has had, oldest first.
     */
    private val _history = mutableListOf<SessionTransition>(
        SessionTransition(ExecutionSessionState.Claimed, System.currentTimeMillis())
    )

    val jobId: String get() = job.id

    /**
     * Returns a snapshot copy, so callers cannot change the recorded history.
     */
    val history: List<SessionTransition> get() = _history.toList()

    val isTerminal: Boolean get() = _state.value is ExecutionSessionState.Terminal

    /** Internal — only ExecutionSessionManager should call this. */
    internal fun transitionTo(newState: ExecutionSessionState) {
        // No check on the new state: repeating a state, or leaving Terminal, is recorded like any
        // other change.
        _state.value = newState
        _history.add(SessionTransition(newState, System.currentTimeMillis()))
    }
}
