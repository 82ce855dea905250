package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.core.utils.extractRecipientName

/**
 * Extrait le nom du bénéficiaire de l'écran de confirmation affiché avant le PIN.
 */
interface ConfirmationParser {
    fun extractRecipientName(screenText: String): String?
}

/**
 * Repli générique : formats anglais ("cashin to NOM +…") puis français ("pour / à NOM +…").
 * Null si aucun nom n'est lisible.
 */
object DefaultConfirmationParser : ConfirmationParser {
    override fun extractRecipientName(screenText: String): String? =
        screenText.extractRecipientName("GH") ?: screenText.extractRecipientName("BJ")
}
