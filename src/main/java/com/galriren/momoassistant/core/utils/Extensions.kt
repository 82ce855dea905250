package com.galriren.momoassistant.core.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formate un montant avec la devise du pays.
 * Ex: 52100.50 → "52,100.50 XOF"
 */
fun Double.toCurrencyFormat(currencyCode: String): String {
    // US symbols fix the comma grouping and the dot decimal whatever the device locale is. Values
    // round to two decimals.
    val numberFormat = DecimalFormat(
        "#,##0.00",
        DecimalFormatSymbols.getInstance(Locale.US)
    )
    return "${numberFormat.format(this)} $currencyCode"
}

/**
 * Extrait le montant "Available Balance:" du texte USSD MTN.
 * Supporte français et anglais.
 *
 * @param currencyCode Code devise du pays (ex: "XOF", "GHS")
 * @param keyword Mot-clé principal de la source (ex: "Available Balance")
 * @return Montant formaté avec devise ou null si introuvable
 */
fun String.extractMtnAvailableAmount(currencyCode: String, keyword: String): String? {
    // Pattern 1: "Keyword: CODE amount"  (ex: "Available Balance: XOF 125,000.00")
    val primaryPattern =
        Regex("""$keyword:\s*$currencyCode\s*([\d,]+\.\d{2})""", RegexOption.IGNORE_CASE)
    val primaryMatch = primaryPattern.find(this)
    if (primaryMatch != null) {
        val numeric = primaryMatch.groupValues[1].replace(",", "").toDoubleOrNull()
        return numeric?.toCurrencyFormat(currencyCode) ?: "$currencyCode ${primaryMatch.groupValues[1]}"
    }

    // Pattern 2: Mots français alternatifs
    val frenchKey = FRENCH_BALANCE_KEYWORDS[keyword.lowercase()] ?: return null
    // No decimal part is expected. "Solde disponible: 125,000" gives 125000.0, but a space-grouped
    // "1 250" captures only "1".
    val frenchPattern = Regex("""(?:$frenchKey)\s*:?\s*([\d,]+)""", RegexOption.IGNORE_CASE)
    val frenchMatch = frenchPattern.find(this)
    if (frenchMatch != null) {
        val numeric = frenchMatch.groupValues[1].replace(",", "").toDoubleOrNull()
        return numeric?.toCurrencyFormat(currencyCode) ?: "$currencyCode ${frenchMatch.groupValues[1]}"
    }

    return null
}

/**
 * Extrait le montant brut (en double) d'un solde MTN depuis le texte USSD.
 *
 * @return Montant brut ou null si introuvable
 */
fun String.extractMtnAvailableAmountRaw(currencyCode: String, keyword: String): Double? {
    // Pattern anglais : "Keyword: CODE amount"
    val pattern = Regex("""$keyword:\s*$currencyCode\s*([\d,]+\.\d{2})""", RegexOption.IGNORE_CASE)
    // Must stay in step with extractMtnAvailableAmount's patterns, minus the formatting.
    pattern.find(this)?.let {
        return it.groupValues[1].replace(",", "").toDoubleOrNull()
    }

    // Pattern français
    val frenchKey = FRENCH_BALANCE_KEYWORDS[keyword.lowercase()] ?: return null
    val frPattern = Regex("""(?:$frenchKey)\s*:?\s*([\d,]+)""", RegexOption.IGNORE_CASE)
    frPattern.find(this)?.let {
        return it.groupValues[1].replace(",", "").toDoubleOrNull()
    }

    return null
}

/**
 * Génère un libellé de transaction avec le bon pluriel.
 * Ex: 1 → "1 transaction", 5 → "5 transactions"
 */
fun Int.toTransactionLabel(): String {
    // Zero and negative counts take the plural.
    return if (this == 1) "1 transaction" else "$this transactions"
}

/**
 * Extrait le nom du bénéficiaire depuis le texte USSD.
 * Cherche le pattern spécifique au pays avant le numéro de téléphone ou "+XX".
 *
 * @param countryIsoCode Code ISO du pays (GH ou BJ)
 * @return Nom extrait ou null si non trouvé
 */
fun String.extractRecipientName(countryIsoCode: String): String? {
    // Only exact upper-case "GH" and "BJ" are supported. Any other code returns null.
    val pattern = when (countryIsoCode) {
        "GH" -> GHANA_RECIPIENT_NAME_REGEX
        "BJ" -> BENIN_RECIPIENT_NAME_REGEX
        else -> return null
    }

    val match = pattern.find(this)
    // The lazy capture stops at the whitespace before the first "+" or digit. Without a following
    // number there is no match.
    return match?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
}

/**
 * Normalise un nom : supprime les accents et caractères spéciaux, passe en majuscules.
 */
fun normalizeName(displayName: String): String {
    // NFD splits accented letters into base letter plus mark, so "Éé-à b" becomes "EEAB". Letters
    // with no decomposition, such as "ß", are dropped entirely.
    return Normalizer.normalize(displayName, Normalizer.Form.NFD)
        .replace(COMBINING_DIACRITICAL_MARKS, "")
        .replace(NON_ALPHANUMERIC, "")
        .uppercase()
}

/**
 * Formate un timestamp en "dd/MM HH:mm".
 */
fun Long.toShortDateTime(): String {
    // Uses the device's default time zone and omits the year.
    return SimpleDateFormat("dd/MM HH:mm", Locale.FRENCH).format(Date(this))
}

/**
 * Durée écoulée depuis ce timestamp : secondes sous une minute,
 * minutes sous une heure, sinon date absolue.
 */
fun Long.toRelativeVerified(nowMillis: Long = System.currentTimeMillis()): RelativeVerified {
    // Timestamps in the future clamp to zero, giving SecondsAgo(0).
    val elapsed = (nowMillis - this).coerceAtLeast(0L)
    return when {
        // Integer division floors, so 59,999 ms is 59 seconds and 3,599,999 ms is 59 minutes.
        elapsed < 60_000L -> RelativeVerified.SecondsAgo((elapsed / 1000L).toInt())
        elapsed < 3_600_000L -> RelativeVerified.MinutesAgo((elapsed / 60_000L).toInt())
        else -> RelativeVerified.Absolute(toShortDateTime())
    }
}

// ─── Regex pré-compilées ─────────────────────────────────────────────────────

/** Permet de matcher les formats "cashin to", "confirm payment to" */
private val GHANA_RECIPIENT_NAME_REGEX =
    Regex(
        """(?:cashin\s+to|confirm\s+payment\s+to)\s+([A-Za-zÀ-ÿ][A-Za-zÀ-ÿ\s().]*?)\s*(?=[+\d])""",
        RegexOption.IGNORE_CASE
    )

/** Permet de matcher les formats "pour NOM" et "à NOM" */
private val BENIN_RECIPIENT_NAME_REGEX =
    Regex(
        """(?:pour|(?<=\s)[aà])\s+([A-Za-zÀ-ÿ][A-Za-zÀ-ÿ\s().]*?)\s*(?=[+\d])""",
        RegexOption.IGNORE_CASE
    )

private val COMBINING_DIACRITICAL_MARKS = Regex("""[\u0300-\u036f]""")
private val NON_ALPHANUMERIC = Regex("[^a-zA-Z0-9]")
/**
 * The lookbehind stops bare "solde" from matching inside "commission solde". Longer phrases are
 * listed first so they win at the same position.
 */
private val FRENCH_BALANCE_KEYWORDS = mapOf(
    "available balance" to """solde disponible|solde courant|(?<!commission\s)solde""",
    "available commission balance" to """commission solde"""
)

/**
 * Forme extension de [normalizeName] : null quand le nom ne garde aucun caractère
 * (il compte alors comme « pas de nom »).
 */
@JvmName("normalizeNameOrNull")
fun String.normalizeName(): String? = normalizeName(this).ifEmpty { null }
