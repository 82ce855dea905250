package com.galriren.momoassistant.service.accessibility

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Recherche en profondeur dans l'arbre, guidée par le [DialerNodeMatcher]. Brique pure.
 */
class UssdNodeScanner(private val nodeMatcher: DialerNodeMatcher) {

    fun findInputField(root: AccessibilityNodeInfo): AccessibilityNodeInfo? =
        find(root) { nodeMatcher.isInputField(it) }

    fun findButton(root: AccessibilityNodeInfo): AccessibilityNodeInfo? =
        find(root) { nodeMatcher.isActionButton(it) }

    private fun find(
        node: AccessibilityNodeInfo,
        predicate: (AccessibilityNodeInfo) -> Boolean,
    ): AccessibilityNodeInfo? {
        if (predicate(node)) return node
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            find(child, predicate)?.let { return it }
        }
        return null
    }
}

/**
 * Textes visibles de l'arbre, un par ligne ; null s'il n'y en a aucun.
 * Le contenu des champs de saisie est exclu, il ne contient jamais le PIN.
 */
fun collectScreenText(root: AccessibilityNodeInfo): String? {
    val lines = mutableListOf<String>()
    fun visit(node: AccessibilityNodeInfo) {
        if (!node.isEditable) {
            node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { lines += it }
        }
        for (i in 0 until node.childCount) node.getChild(i)?.let { visit(it) }
    }
    visit(root)
    return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
}
