package com.galriren.momoassistant.service.accessibility

import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Journalise l'arbre de nœuds pour le diagnostic terrain. Le contenu des champs
 * de saisie n'est jamais journalisé (il peut contenir le PIN).
 */
object NodeTreeLogger {
    private const val TAG = "TgaNodeTree"

    fun dump(root: AccessibilityNodeInfo, label: String) {
        Log.d(TAG, "── $label ──")
        dumpNode(root, 0)
    }

    private fun dumpNode(node: AccessibilityNodeInfo, depth: Int) {
        val text = if (node.isEditable) "<saisie masquée>" else node.text
        Log.d(
            TAG,
            "${"  ".repeat(depth)}${node.className} text=\"$text\" desc=\"${node.contentDescription}\" " +
                "clickable=${node.isClickable} editable=${node.isEditable}",
        )
        for (i in 0 until node.childCount) node.getChild(i)?.let { dumpNode(it, depth + 1) }
    }
}
