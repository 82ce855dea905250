package com.galriren.momoassistant.service.accessibility

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session USSD unique partagée par l'exécuteur (commandes), le pont Accessibility
 * (événements et texte observés) et l'interface. Thread-safe.
 *
 * Une fois la session dans un état final, l'état ne bouge plus jusqu'au prochain [start],
 * mais le texte observé continue d'être mis à jour (écran "Waiting for Authorization").
 */
class UssdSessionManager {
    private val lock = Any()
    private val _state = MutableStateFlow(UssdSessionSnapshot())
    val state: StateFlow<UssdSessionSnapshot> = _state.asStateFlow()

    @Volatile
    private var cancellationRequested = false

    val currentState: UssdSessionState
        get() = _state.value.state

    val lastObservedText: String?
        get() = _state.value.lastObservedText

    /** Ouvre une nouvelle session : efface le dernier texte et toute annulation en attente. */
    fun start(sessionId: String) = synchronized(lock) {
        cancellationRequested = false
        _state.value = UssdSessionSnapshot(
            sessionId = sessionId,
            state = UssdSessionState.DIALING,
            revision = _state.value.revision + 1,
        )
    }

    fun apply(command: UssdSessionCommand) = synchronized(lock) {
        val current = _state.value
        if (current.state == UssdSessionState.IDLE) return@synchronized
        val text = when (command) {
            is UssdSessionCommand.DialogObserved -> command.text
            is UssdSessionCommand.ActionObserved -> command.text
            is UssdSessionCommand.FinalDialogObserved -> command.text
            is UssdSessionCommand.ErrorDialogObserved -> command.text
            else -> null
        } ?: current.lastObservedText
        // Un état final est conservé : seul un nouveau texte est encore accepté.
        if (current.state.isTerminal && text == current.lastObservedText) return@synchronized
        val next = if (current.state.isTerminal) current.state else nextState(current.state, command)
        _state.value = current.copy(state = next, lastObservedText = text, revision = current.revision + 1)
    }

    private fun nextState(state: UssdSessionState, command: UssdSessionCommand): UssdSessionState =
        when (command) {
            is UssdSessionCommand.DialogObserved -> UssdSessionState.WAITING_FOR_INPUT
            UssdSessionCommand.SimPickerObserved -> UssdSessionState.SIM_PICKER
            UssdSessionCommand.ValueSubmitted, is UssdSessionCommand.ActionObserved ->
                UssdSessionState.WAITING_FOR_NETWORK
            UssdSessionCommand.ResultClassified,
            is UssdSessionCommand.FinalDialogObserved -> UssdSessionState.SESSION_COMPLETED
            UssdSessionCommand.UserCancelled -> UssdSessionState.CANCELLED_BY_USER
            UssdSessionCommand.Timeout -> UssdSessionState.TIMED_OUT
            is UssdSessionCommand.ErrorDialogObserved -> UssdSessionState.FAILED
            UssdSessionCommand.DialogLost ->
                if (state == UssdSessionState.WAITING_FOR_NETWORK) UssdSessionState.SESSION_LOST else state
        }

    /** Demande d'annulation de l'agent, prise en compte par l'exécuteur au prochain point de contrôle. */
    fun requestCancellation() {
        cancellationRequested = true
    }

    /** Retourne une demande d'annulation en attente une seule fois, puis l'efface. */
    fun consumeCancellation(): Boolean = synchronized(lock) {
        val pending = cancellationRequested
        cancellationRequested = false
        pending
    }
}
