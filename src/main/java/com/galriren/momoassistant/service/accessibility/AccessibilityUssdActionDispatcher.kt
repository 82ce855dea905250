package com.galriren.momoassistant.service.accessibility

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import com.galriren.momoassistant.MainActivity
import com.galriren.momoassistant.core.security.SecurePinEraser
import com.galriren.momoassistant.core.ussd.UssdActionDispatcher
import java.io.File

/**
 * Implémentation de [UssdActionDispatcher] basée sur l'Accessibility Service.
 *
 * Compose les briques pures ([UssdNodeScanner], [UssdActionPerformer]) avec le
 * service live (racine d'arbre + liste de fenêtres, brokés depuis [TgaAccessibilityService]).
 *
 * Les dépendances vers le service live sont passées sous forme de fonctions
 * (`rootProvider`, `windowsProvider`, `backAction`), ce qui rend la classe
 * pilotable depuis un test JVM — sans [android.accessibilityservice.AccessibilityService]
 * réel — en injectant des fakes. Aucune logique de scan ni de saisie n'est ici.
 */
class AccessibilityUssdActionDispatcher(
    private val context: Context,
    private val rootProvider: () -> AccessibilityNodeInfo?,
    private val windowsProvider: () -> List<AccessibilityNodeInfo?>,
    private val nodeScanner: UssdNodeScanner,
    private val actionPerformer: UssdActionPerformer,
    private val backAction: () -> Boolean = { false }
) : UssdActionDispatcher {

    private companion object {
        const val TAG = "TgaUssdDispatcher"
    }

    override fun dial(ussdCode: String) {
        Log.d(TAG, "dial() -> ACTION_DIAL")
        val intent = Intent(
            Intent.ACTION_DIAL,
            Uri.parse("tel:${Uri.encode(ussdCode)}")
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun setText(value: String): Boolean {
        val root = rootProvider() ?: return run {
            logAndFail("setText", "rootInActiveWindow null")
            false
        }
        val field = nodeScanner.findInputField(root)
        if (field == null) {
            logAndFail("setText", "aucun champ de saisie trouvé")
            NodeTreeLogger.dump(root, "setText:champ introuvable")
            return false
        }
        return actionPerformer.setText(field, value)
    }

    override fun setPin(pin: CharArray): Boolean {
        val root = rootProvider() ?: return run {
            SecurePinEraser.wipe(pin)
            logAndFail("setPin", "rootInActiveWindow null")
        }
        val field = nodeScanner.findInputField(root)
        if (field == null) {
            SecurePinEraser.wipe(pin)
            NodeTreeLogger.dump(root, "setPin:champ introuvable")
            return logAndFail("setPin", "aucun champ de saisie trouvé")
        }
        return actionPerformer.setPin(field, pin)
    }

    override fun click(): Boolean {
        val root = rootProvider() ?: return run {
            logAndFail("click", "rootInActiveWindow null")
            false
        }
        val button = nodeScanner.findButton(root)
        if (button == null) {
            logAndFail("click", "aucun bouton trouvé")
            NodeTreeLogger.dump(root, "click:bouton introuvable")
            return false
        }
        // Diagnostic : ce qu'on s'apprête à cliquer (package, classe, texte, description).
        val bounds = Rect()
        button.getBoundsInScreen(bounds)
        Log.d(
            TAG,
            "click: candidat pkg=${root.packageName} class=${button.className} " +
                "text=\"${button.text}\" desc=\"${button.contentDescription}\" " +
                "clickable=${button.isClickable} bounds=$bounds"
        )
        NodeTreeLogger.dump(root, "click:pré-clic pkg=${root.packageName}")
        return actionPerformer.click(button)
    }

    override fun hasInputField(): Boolean {
        val root = rootProvider() ?: return false
        return nodeScanner.findInputField(root) != null
    }

    override fun pressBack(): Boolean {
        Log.d(TAG, "pressBack() -> GLOBAL_ACTION_BACK")
        return backAction()
    }

    // Relance explicite de l'app au premier plan.
    override fun returnToApp() {
        Log.d(TAG, "returnToApp() -> lance MainActivity au premier plan")
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        context.startActivity(intent)
    }

    // Clic ciblé sur le nœud dont le libellé contient [text] : clique le nœud
    // ou son premier ancêtre cliquable ; si aucun n'est cliquable, retourne false.
    override fun clickNodeContaining(text: String, preferredIndex: Int?): Boolean {
        val root = rootProvider() ?: run {
            appendSimDiag("FAIL rootInActiveWindow null")
            Log.w(TAG, "clickNodeContaining($text): rootInActiveWindow null")
            return false
        }
        appendSimDiag("START clickNodeContaining($text) pkg=${root.packageName}")
        NodeTreeLogger.dump(root, "clickNodeContaining($text)")
        val nodes = root.findAccessibilityNodeInfosByText(text)
        appendSimDiag("findByText=${nodes?.size ?: 0} preferredIndex=$preferredIndex")
        Log.d(TAG, "clickNodeContaining($text): findByText -> ${nodes?.size ?: 0} nœud(s) preferredIndex=$preferredIndex")
        if (nodes.isNullOrEmpty()) {
            appendSimDiag("RESULT=FAIL aucun nœud avec ce texte")
            Log.w(TAG, "clickNodeContaining($text): aucun nœud avec ce texte")
            return false
        }
        // Diagnostic : pour CHAQUE nœud trouvé, loguer son texte réel, puis
        // remonter 5 ancêtres en loguant classe/clickable/texte à chaque niveau.
        nodes.forEachIndexed { i, node ->
            appendSimDiag("  candidat[$i] text=\"${node.text}\" class=${node.className} clickable=${node.isClickable}")
            Log.d(TAG, "  candidat[$i] text=\"${node.text}\" class=${node.className} " +
                    "clickable=${node.isClickable}")
            var current = node.parent
            for (level in 1..5) {
                appendSimDiag("    parent[$level] class=${current?.className} clickable=${current?.isClickable} text=\"${current?.text}\"")
                Log.d(TAG, "    parent[$level] class=${current?.className} " +
                        "clickable=${current?.isClickable} text=\"${current?.text}\"")
                current = current?.parent
            }
        }
        // Clic sur le nœud d'indice [preferredIndex] s'il est fourni et valide ;
        // sinon repli sur le 1er candidat cliquable.
        if (preferredIndex != null && preferredIndex in nodes.indices) {
            val preferred = nodes[preferredIndex]
            val clicked = clickCandidateOrAncestor(preferred)
            if (clicked != null) {
                appendSimDiag("ACTION_CLICK preferredIndex=$preferredIndex -> $clicked")
                Log.d(TAG, "clickNodeContaining($text): ACTION_CLICK preferredIndex=$preferredIndex -> $clicked")
                return clicked
            }
            appendSimDiag("preferredIndex=$preferredIndex non cliquable, repli sur le 1er candidat")
            Log.d(TAG, "clickNodeContaining($text): preferredIndex=$preferredIndex non cliquable, repli sur le 1er candidat")
        }
        for (node in nodes) {
            val clicked = clickCandidateOrAncestor(node)
            if (clicked != null) {
                appendSimDiag("ACTION_CLICK (repli) class=${node.className} -> $clicked")
                Log.d(TAG, "clickNodeContaining($text): ACTION_CLICK (repli) -> $clicked")
                return clicked
            }
        }
        appendSimDiag("RESULT=FAIL texte trouvé mais aucun ancêtre cliquable")
        Log.w(TAG, "clickNodeContaining($text): texte trouvé mais aucun ancêtre cliquable")
        return false
    }

    /** Teste le nœud et ses 5 premiers ancêtres ; clique le 1er cliquable. null si aucun. */
    private fun clickCandidateOrAncestor(candidate: AccessibilityNodeInfo): Boolean? {
        if (candidate.isClickable) return actionPerformer.click(candidate)
        var current = candidate.parent
        for (level in 1..5) {
            if (current != null && current.isClickable) return actionPerformer.click(current)
            current = current?.parent
        }
        return null
    }

    override fun currentScreenText(): String? {
        val root = rootProvider() ?: return null
        return collectScreenText(root)
    }

    /**
     * Diagnostic : auto-clique le bouton cible de l'USSD et retourne ce
     * qui a été cliqué. Réutilise le même pipeline que [click] (rootInActiveWindow →
     * UssdNodeScanner.findButton → UssdActionPerformer.click) — AUCUNE montée via
     * windowsProvider.
     */
    fun diagnoseClickTarget(): UssdClickDiagnostic {
        val root = rootProvider() ?: run {
            Log.w(TAG, "diagnoseClickTarget: rootInActiveWindow null")
            return UssdClickDiagnostic(rootAvailable = false, buttonFound = false)
        }
        val button = nodeScanner.findButton(root) ?: run {
            Log.w(TAG, "diagnoseClickTarget: aucun bouton trouvé par le matcher")
            NodeTreeLogger.dump(root, "diagnoseClickTarget:bouton introuvable")
            return UssdClickDiagnostic(rootAvailable = true, buttonFound = false)
        }
        val className = button.className?.toString()
        val text = button.text?.toString()
        val contentDescription = button.contentDescription?.toString()
        val clicked = actionPerformer.click(button)
        return UssdClickDiagnostic(
            rootAvailable = true,
            buttonFound = true,
            className = className,
            text = text,
            contentDescription = contentDescription,
            clicked = clicked
        )
    }

    private fun logAndFail(action: String, reason: String): Boolean {
        Log.w(TAG, "$action a échoué : $reason")
        return false
    }

    // Journal diag SIM : ajout de lignes horodatées dans sim_picker_diag.txt ;
    // les erreurs d'écriture sont ignorées.
    private fun appendSimDiag(msg: String) {
        try {
            File(context.getExternalFilesDir(null), "sim_picker_diag.txt")
                .appendText("${System.currentTimeMillis()} $msg\n")
        } catch (_: Exception) {
        }
    }
}
