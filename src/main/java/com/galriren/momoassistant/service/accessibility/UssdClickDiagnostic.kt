package com.galriren.momoassistant.service.accessibility

/** Résultat du diagnostic DEBUG_CLICK : ce qui a été trouvé et cliqué. */
data class UssdClickDiagnostic(
    val rootAvailable: Boolean,
    val buttonFound: Boolean,
    val className: String? = null,
    val text: String? = null,
    val contentDescription: String? = null,
    val clicked: Boolean = false,
)
