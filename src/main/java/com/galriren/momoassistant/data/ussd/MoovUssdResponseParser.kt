/*
 * Reads a balance from Moov Money response text; status classification is left entirely to the
 * shared classifier.
 */
package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdParsedBalance
import com.galriren.momoassistant.core.ussd.UssdResponseParser
import com.galriren.momoassistant.core.ussd.UssdResultClassifier
import com.galriren.momoassistant.domain.model.TransactionStatus

/**
 * Réponses USSD Moov Money Bénin, en français : "Solde : 12 500 FCFA", "Nouveau solde 12500 F".
 * Le classement suit [UssdResultClassifier].
 */
object MoovUssdResponseParser : UssdResponseParser {
    /**
     * Group 1 captures the integer part, where spaces, non-breaking spaces or dots separate
     * thousands. Group 2 captures one or two decimals after a comma.
     */
    private val BALANCE_REGEX = Regex(
        """(?:nouveau\s+solde|solde(?:\s+(?:disponible|actuel|principal))?)\s*(?:est\s+de)?\s*:?\s*(\d[\d\s\u00a0\u202f.]*)(?:,(\d{1,2}))?\s*(?:FCFA|F\b|XOF|CFA)?""",
        RegexOption.IGNORE_CASE,
    )

    override fun classify(text: String?): TransactionStatus? = UssdResultClassifier.classify(text)

    override fun parseBalance(text: String): UssdParsedBalance? {
        val match = BALANCE_REGEX.find(text) ?: return null
        // Example: "Solde : 12 500,50 FCFA" gives units "12500" and cents "50", hence 12500.5.
        val units = match.groupValues[1].replace(Regex("""[\s\u00a0\u202f.]"""), "")
        val cents = match.groupValues[2]
        // A text with no decimal part parses the units alone; an unparsable number returns null.
        val value = (if (cents.isEmpty()) units else "$units.$cents").toDoubleOrNull() ?: return null
        return UssdParsedBalance(value)
    }
}
