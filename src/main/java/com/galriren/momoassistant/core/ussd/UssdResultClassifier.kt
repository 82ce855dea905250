package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.domain.model.TransactionStatus
import java.text.Normalizer

/**
 * Règles actuelles de classement d'une réponse finale d'opérateur (anglais et français).
 * Sert à l'exécution (via [DefaultUssdResponseParser]) et à la reclassification des
 * transactions PENDING, pour que les deux s'accordent.
 */
object UssdResultClassifier {

    /** Écran intermédiaire MTN : le client n'a pas encore validé. Jamais un résultat final. */
    const val WAITING_FOR_AUTHORIZATION = "waiting for authorization"

    // Comparés sur un texte en minuscules et sans accents ; les échecs priment.
    private val FAILURE_PHRASES = listOf(
        "failed", "failure", "unsuccessful", "insufficient", "invalid", "incorrect", "wrong pin",
        "not allowed", "rejected", "declined", "error", "expired", "not authorized",
        "echec", "echoue", "insuffisant", "invalide", "erreur", "refuse", "rejete", "non autorise",
        "impossible", "expire",
    )
    private val SUCCESS_PHRASES = listOf(
        "successful", "success", "completed", "has been sent", "you have sent", "you have paid",
        "you have received", "available balance", "commission balance",
        "reussi", "succes", "effectue", "vous avez envoye", "vous avez paye", "vous avez recu",
        "solde disponible", "solde courant", "votre solde", "nouveau solde",
    )

    fun classify(text: String?): TransactionStatus? {
        if (text.isNullOrBlank()) return null
        val normalized = normalize(text)
        if (WAITING_FOR_AUTHORIZATION in normalized) return null
        return when {
            FAILURE_PHRASES.any { it in normalized } -> TransactionStatus.FAILED
            SUCCESS_PHRASES.any { it in normalized } -> TransactionStatus.SUCCESS
            else -> null
        }
    }

    internal fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("""[\u0300-\u036f]"""), "")
            .lowercase()
}

/** Solde lu dans un texte de résultat USSD. */
data class UssdParsedBalance(val balance: Double)

/**
 * Solde générique : le premier montant qui suit "balance" / "solde" (hors commission).
 * "Solde: 12 500 FCFA" → 12500.0 ; "Balance: XOF 1,250.50" → 1250.5.
 */
internal fun extractGenericBalance(text: String): Double? {
    val match = GENERIC_BALANCE_REGEX.find(text) ?: return null
    return match.groupValues[1].replace(Regex("""[\s,\u00a0\u202f]"""), "").toDoubleOrNull()
}

private val GENERIC_BALANCE_REGEX = Regex(
    """(?<!commission\s)(?:balance|solde)(?:\s+(?:disponible|courant|actuel))?\s*(?:est\s+de|is)?\s*:?\s*(?:[A-Za-z]{3}\s*)?(\d[\d\s,\u00a0\u202f]*(?:\.\d+)?)""",
    RegexOption.IGNORE_CASE,
)
