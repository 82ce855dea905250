package com.galriren.momoassistant.core.diagnostics

/** Étape du pipeline qui a écrit un point de contrôle (CHK-xx). */
enum class DiagnosticSource {
    /** CHK-06 : job assigné reçu. */
    JOB_ASSIGNED,
    /** CHK-09 : résolution du contexte d'exécution. */
    CONTEXT_RESOLVER,
    /** CHK-11 : cas d'usage d'exécution USSD. */
    USE_CASE,
    /** CHK-13/14 : exécuteur USSD. */
    USSD_EXECUTOR,
    WEBSOCKET,
    JOB_DISPATCHER,
    EXECUTION_ENGINE,
    JOB_COORDINATOR,
    ACCESSIBILITY
}
