package com.galriren.momoassistant.core.contact

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator

/** Pays et opérateur déduits d'un numéro ; null pour une partie inconnue ou ambiguë. */
data class NetworkDetection(
    val country: Country?,
    val operator: Operator?
)

/**
 * Déduit pays et opérateur du préfixe d'un numéro complet (format local ou international
 * +233/+229/+228/+225/+226). Comme dans le formulaire, un numéro local à 10 chiffres est béninois
 * s'il commence par 01, ghanéen sinon : la Côte d'Ivoire n'est reconnue qu'avec +225. Un numéro local
 * valable dans plusieurs pays ne donne pas de pays ; l'opérateur n'est donné que si tous s'accordent.
 */
object NetworkDetector {

    private val DIAL_CODES = mapOf(
        "233" to Country.GHANA,
        "229" to Country.BENIN,
        "228" to Country.TOGO,
        "225" to Country.COTE_DIVOIRE,
        "226" to Country.BURKINA_FASO
    )

    // Préfixes mobiles par pays (numéro local sans indicatif) ; opérateur null = réseau sans Operator.
    private val GHANA_PREFIXES = mapOf(
        "024" to Operator.MTN, "025" to Operator.MTN, "053" to Operator.MTN, "054" to Operator.MTN,
        "055" to Operator.MTN, "059" to Operator.MTN, "020" to Operator.TELECEL, "050" to Operator.TELECEL,
        "026" to null, "027" to null, "056" to null, "057" to null
    )
    private val BENIN_PREFIXES: Map<String, Operator?> =
        listOf("42", "46", "50", "51", "52", "53", "54", "56", "57", "59", "61", "62", "66", "67", "69", "90", "91", "96", "97")
            .associateWith { Operator.MTN } +
            listOf("55", "58", "60", "63", "64", "65", "68", "94", "95", "98", "99").associateWith { Operator.MOOV } +
            listOf("40", "41", "43", "44").associateWith { Operator.CELTIS }
    private val TOGO_PREFIXES: Map<String, Operator?> =
        listOf("79", "96", "97", "98", "99").associateWith { Operator.MOOV } +
            listOf("70", "71", "72", "73", "90", "91", "92", "93").associateWith { null }
    private val IVORY_COAST_PREFIXES = mapOf("01" to Operator.MOOV, "05" to Operator.MTN, "07" to null)
    private val BURKINA_PREFIXES: Map<String, Operator?> =
        listOf("01", "02", "03", "50", "51", "52", "53", "60", "61", "62", "63", "70", "71", "72", "73")
            .associateWith { Operator.MOOV } +
            listOf("58", "68", "78", "79").associateWith { Operator.TELECEL } +
            listOf("05", "06", "07", "54", "55", "56", "57", "64", "65", "66", "67", "74", "75", "76", "77")
                .associateWith { null }

    fun detect(phoneNumber: String): NetworkDetection {
        val digits = phoneNumber.filter { it.isDigit() }
        val international = phoneNumber.trim().startsWith("+") || digits.startsWith("00")
        val candidates: List<Pair<Country, Operator?>> = if (international) {
            val withoutZeros = digits.removePrefix("00")
            val country = DIAL_CODES[withoutZeros.take(3)] ?: return NetworkDetection(null, null)
            val local = withoutZeros.drop(3).let { if (country == Country.GHANA) "0$it" else it }
            listOfNotNull(matchLocal(country, local))
        } else {
            (Country.entries - Country.COTE_DIVOIRE).mapNotNull { matchLocal(it, digits) }
        }
        val country = candidates.map { it.first }.distinct().singleOrNull()
        val operator = candidates.map { it.second }.distinct().singleOrNull()
        return NetworkDetection(country, operator)
    }

    /** (pays, opérateur) si [local] est un numéro mobile complet de [country], sinon null. */
    private fun matchLocal(country: Country, local: String): Pair<Country, Operator?>? {
        val (prefixes, prefix) = when (country) {
            Country.GHANA -> if (local.length == 10) GHANA_PREFIXES to local.take(3) else return null
            Country.BENIN -> when (local.length) {
                10 -> if (local.startsWith("01")) BENIN_PREFIXES to local.substring(2, 4) else return null
                8 -> BENIN_PREFIXES to local.take(2)
                else -> return null
            }
            Country.TOGO -> if (local.length == 8) TOGO_PREFIXES to local.take(2) else return null
            Country.COTE_DIVOIRE -> if (local.length == 10) IVORY_COAST_PREFIXES to local.take(2) else return null
            Country.BURKINA_FASO -> if (local.length == 8) BURKINA_PREFIXES to local.take(2) else return null
        }
        if (prefix !in prefixes) return null
        return country to prefixes[prefix]
    }
}
