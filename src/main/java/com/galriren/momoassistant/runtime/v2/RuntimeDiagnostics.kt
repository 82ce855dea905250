package com.galriren.momoassistant.runtime.v2

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Journal en mémoire (non persisté) des derniers échanges API et étapes de bootstrap,
 * affiché par l'écran Runtime Diagnostics. Les entrées les plus récentes sont en tête.
 */
class RuntimeDiagnostics {

    /** Une ligne du journal : étape ou endpoint, statut (code HTTP, OK, ERREUR…) et message. */
    data class Entry(
        val timestamp: Long,
        val step: String,
        val status: String,
        val message: String? = null,
    )

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    fun record(step: String, status: String, message: String? = null) {
        val entry = Entry(System.currentTimeMillis(), step, status, message)
        _entries.update { (listOf(entry) + it).take(MAX_ENTRIES) }
    }

    fun clear() {
        _entries.value = emptyList()
    }

    private companion object { const val MAX_ENTRIES = 200 }
}
