package com.galriren.momoassistant.core.ussd

/**
 * Ce que fait un doigt sur le composeur et le dialog USSD.
 */
interface UssdActionDispatcher {
    /** Ouvre le composeur avec [ussdCode]. */
    fun dial(ussdCode: String)

    /** Saisit [value] dans le champ de saisie visible. */
    fun setText(value: String): Boolean

    /** Saisit le PIN ; le tableau est effacé (l'appelé en prend possession). */
    fun setPin(pin: CharArray): Boolean

    /** Appuie sur le bouton d'action (Appeler / Envoyer / OK). */
    fun click(): Boolean

    fun hasInputField(): Boolean

    fun pressBack(): Boolean

    /** Ramène MoMo Assistant au premier plan. */
    fun returnToApp()

    /** Clique le nœud dont le libellé contient [text] (indice [preferredIndex] en priorité). */
    fun clickNodeContaining(text: String, preferredIndex: Int? = null): Boolean

    /** Texte visible de l'écran courant, null s'il n'y en a pas. */
    fun currentScreenText(): String?
}
