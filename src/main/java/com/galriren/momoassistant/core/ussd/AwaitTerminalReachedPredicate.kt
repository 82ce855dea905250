package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.service.accessibility.UssdSessionSnapshot

/**
 * Predicate for [UssdExecutor.awaitTerminal]: true once a terminal state is reached.
 */
internal class AwaitTerminalReachedPredicate {
    /**
     * Any state in UssdExecutor.TERMINAL_STATES ends the wait.
     */
    operator fun invoke(snapshot: UssdSessionSnapshot): Boolean =
        snapshot.state in UssdExecutor.TERMINAL_STATES
}
