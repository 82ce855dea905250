package com.galriren.momoassistant.core.ussd

/** Issue d'une exécution de [UssdExecutor]. */
enum class UssdExecutionResult {
    Completed,
    Failed,
    TimedOut,
    CancelledByUser,
    SessionLost,
}
