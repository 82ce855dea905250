package com.galriren.momoassistant.service.accessibility

/** Phase de la session USSD en cours. */
enum class UssdSessionState {
    /** Aucune session ouverte. */
    IDLE,
    /** Code composé, en attente du premier dialog. */
    DIALING,
    /** Sélecteur de SIM affiché. */
    SIM_PICKER,
    WAITING_FOR_INPUT,
    /** Valeur envoyée, en attente de la réponse du réseau. */
    WAITING_FOR_NETWORK,
    SESSION_COMPLETED,
    FAILED,
    TIMED_OUT,
    CANCELLED_BY_USER,
    SESSION_LOST;

    /** Vrai pour les états de fin : la session ne change plus d'état jusqu'au prochain start. */
    val isTerminal: Boolean
        get() = this == SESSION_COMPLETED || this == FAILED || this == TIMED_OUT ||
            this == CANCELLED_BY_USER || this == SESSION_LOST
}

/** Photo de la session ; [revision] augmente à chaque commande ou événement accepté. */
data class UssdSessionSnapshot(
    val sessionId: String? = null,
    val state: UssdSessionState = UssdSessionState.IDLE,
    val revision: Long = 0L,
    val lastObservedText: String? = null,
)
