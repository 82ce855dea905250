package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.ConfirmationParser
import com.galriren.momoassistant.core.utils.extractRecipientName

/**
 * Nom du bénéficiaire sur l'écran de confirmation Moov Money Bénin : "Nom : NOM" s'il est
 * affiché en champ, sinon le format français "pour / à NOM +…" du Bénin.
 */
class MoovConfirmationParser : ConfirmationParser {
    private val nameFieldRegex = Regex("""(?:nom|name|beneficiaire|bénéficiaire)\s*:\s*([A-Za-zÀ-ÿ][A-Za-zÀ-ÿ .'-]*[A-Za-zÀ-ÿ])""", RegexOption.IGNORE_CASE)

    override fun extractRecipientName(screenText: String): String? =
        nameFieldRegex.find(screenText)?.groupValues?.get(1)?.trim()
            ?: screenText.extractRecipientName("BJ")
}
