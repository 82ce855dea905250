package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.matchedOperator

/**
 * Vrai si l'opérateur du profil correspond à la clé d'un registre ("MTN", "Moov", "Celtiis",
 * "Orange"), casse ignorée : par le libellé du profil (qui peut nommer un opérateur sans
 * constante [com.galriren.momoassistant.domain.model.Operator], comme Orange) ou par l'opérateur reconnu.
 */
internal fun NetworkProfile.matchesOperatorKey(key: String): Boolean {
    val label = operatorLabel.trim()
    if (label.isNotEmpty() && (label.startsWith(key, ignoreCase = true) || key.startsWith(label, ignoreCase = true))) {
        return true
    }
    val operator = matchedOperator() ?: return false
    return operator.name.equals(key, ignoreCase = true) || operator.label.startsWith(key, ignoreCase = true)
}
