package com.galriren.momoassistant.service.accessibility

import android.view.accessibility.AccessibilityNodeInfo

/** Reconnaît les nœuds utiles du composeur et du dialog USSD. */
interface DialerNodeMatcher {
    fun isInputField(node: AccessibilityNodeInfo): Boolean

    /** Bouton d'action : Envoyer / OK du dialog USSD, ou Appeler du composeur. */
    fun isActionButton(node: AccessibilityNodeInfo): Boolean
}

/**
 * Reconnaissance par classe et libellé (texte ou description, français et anglais),
 * valable d'un constructeur de téléphone à l'autre.
 */
class GenericTextDialerNodeMatcher : DialerNodeMatcher {

    override fun isInputField(node: AccessibilityNodeInfo): Boolean =
        node.isEditable || node.className?.toString()?.endsWith("EditText") == true

    override fun isActionButton(node: AccessibilityNodeInfo): Boolean {
        if (!node.isClickable) return false
        val label = listOfNotNull(node.text, node.contentDescription)
            .joinToString(" ") { it.toString() }
            .trim()
            .uppercase()
        if (label.isEmpty()) return false
        return ACTION_LABELS.any { label == it || label.startsWith("$it ") }
    }

    private companion object {
        val ACTION_LABELS = listOf(
            "ENVOYER", "SEND", "RÉPONDRE", "REPONDRE", "REPLY", "VALIDER", "OK",
            "APPELER", "CALL", "COMPOSER", "DIAL",
        )
    }
}
