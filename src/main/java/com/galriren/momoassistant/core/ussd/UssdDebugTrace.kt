package com.galriren.momoassistant.core.ussd

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Une ligne du trace : libellé du step, valeur saisie, texte vu avant et après.
 */
data class UssdDebugStep(
    val label: String,
    val sentValue: String? = null,
    val observed: String? = null,
    val observedAfter: String? = null,
)

/**
 * Trace en mémoire de la session USSD courante, pour le diagnostic et la feuille
 * de traitement. Réinitialisé à chaque session ; ne contient jamais le PIN.
 */
class UssdDebugTrace {
    private val _steps = MutableStateFlow<List<UssdDebugStep>>(emptyList())
    val steps: StateFlow<List<UssdDebugStep>> = _steps.asStateFlow()

    @Volatile
    var sessionId: String? = null
        private set

    @Volatile
    var finalResult: String? = null
        private set

    fun reset(sessionId: String) {
        this.sessionId = sessionId
        finalResult = null
        _steps.value = emptyList()
    }

    fun recordStep(step: UssdDebugStep) {
        _steps.update { it + step }
    }

    /** Modifie la dernière ligne ; sans effet si le trace est vide. */
    fun updateLastStep(transform: (UssdDebugStep) -> UssdDebugStep) {
        _steps.update { steps ->
            if (steps.isEmpty()) steps else steps.dropLast(1) + transform(steps.last())
        }
    }

    fun recordFinalResult(result: String) {
        finalResult = result
    }
}
