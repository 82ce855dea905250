package com.galriren.momoassistant.runtime.v2.session

import com.galriren.momoassistant.runtime.v2.ExecutionJob
import com.galriren.momoassistant.runtime.v2.ExecutionJobQueue
import com.galriren.momoassistant.runtime.v2.ExecutionJobState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central orchestrator that claims pending jobs, runs them through the
 * [ExecutionPlan] pipeline, and tracks all active sessions.
 */
class ExecutionSessionManager(
    private val jobQueue: ExecutionJobQueue,
    private val defaultPlan: ExecutionPlan = ExecutionPlan(emptyList())
) {
    private val _sessions = MutableStateFlow<Map<String, ExecutionSession>>(emptyMap())
    val sessions: StateFlow<Map<String, ExecutionSession>> = _sessions.asStateFlow()

    fun get(jobId: String): ExecutionSession? = _sessions.value[jobId]

    /**
     * Claim the next PENDING job and run the pipeline.
     * Returns the session if a job was found, null if queue is empty.
     */
    suspend fun processNextPending(
        planOverride: ExecutionPlan? = null
    ): ExecutionSession? {
        val job = jobQueue.peekNextPending() ?: return null
        return startSession(job, planOverride ?: defaultPlan)
    }

    private suspend fun startSession(job: ExecutionJob, plan: ExecutionPlan): ExecutionSession {
        jobQueue.updateState(job.id, ExecutionJobState.RUNNING)

        val session = ExecutionSession(job)
        // Assigns a new map so collectors of sessions see the change; an existing entry for the
        // same job id is replaced.
        _sessions.value = _sessions.value + (job.id to session)

        runPipeline(session, plan)

        // Sync terminal outcome back to queue
        if (session.state.value is ExecutionSessionState.Terminal) {
            // Any Terminal outcome, FAILED included, maps to COMPLETED; a paused or Preparing-only
            // session leaves the job RUNNING.
            jobQueue.updateState(job.id, ExecutionJobState.COMPLETED)
        }

        return session
    }

    private suspend fun runPipeline(session: ExecutionSession, plan: ExecutionPlan) {
        if (plan.steps.isEmpty()) {
            // The session is never made Terminal here, so the job stays RUNNING in the queue.
            session.transitionTo(ExecutionSessionState.Preparing)
            // An empty plan stops after Preparing.
            return
        }

        session.transitionTo(ExecutionSessionState.Preparing)
        session.transitionTo(ExecutionSessionState.Executing)

        // Steps run in list order; the first result that is not Continue ends the loop.
        for (step in plan.steps) {
            val result = try {
                step.execute(session)
            } catch (e: Exception) {
                session.transitionTo(
                    ExecutionSessionState.Terminal(SessionOutcome.FAILED, e.message)
                )
                return
            }
            when (result) {
                is ExecutionStepResult.Continue -> { /* next step */ }
                is ExecutionStepResult.AwaitInput -> {
                    session.transitionTo(ExecutionSessionState.AwaitingInput(result.reason))
                    return  // paused
                }
                is ExecutionStepResult.Complete -> {
                    // Completing is recorded just before Terminal, so history always shows both
                    // for a completed step.
                    session.transitionTo(ExecutionSessionState.Completing)
                    session.transitionTo(
                        ExecutionSessionState.Terminal(
                            result.outcome, result.detail, result.observedRecipientName
                        )
                    )
                    return
                }
            }
        }

        // All steps returned Continue but none returned Complete — defensive fallback
        session.transitionTo(
            ExecutionSessionState.Terminal(SessionOutcome.FAILED, "Pipeline ended without a terminal result")
        )
    }
}
