package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.service.accessibility.UssdSessionSnapshot
import com.galriren.momoassistant.service.accessibility.UssdSessionState

/**
 * Predicate for [UssdExecutor.awaitState]: true once the target state or a terminal state is reached.
 */
internal class AwaitStateReachedPredicate(private val targetState: UssdSessionState) {
    /**
     * Also true on terminal states, so a wait ends when the session finishes without reaching the
     * target. Callers must check which state it stopped on.
     */
    operator fun invoke(snapshot: UssdSessionSnapshot): Boolean =
        snapshot.state == targetState || snapshot.state in UssdExecutor.TERMINAL_STATES
}
