/*
 * Parses mobile-money SMS bodies into ParsedSms using regexes. accepts filters messages by
 * sender-address keywords. parse normalises whitespace and requires an amount or a balance. It
 * then sets the direction from incoming words and outgoing subtype keywords, picks the
 * counterparty matching that direction, and extracts the operator and app references. Subclasses
 * only supply the operator and sender keywords; every pattern lives in the companion object.
 */
package com.galriren.momoassistant.core.sms

import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.sms.ExternalSubtype
import com.galriren.momoassistant.domain.model.sms.ParsedSms

/**
 * Lecture commune des notifications mobile money, en anglais et en français :
 * montant, devise, solde après opération, parties, référence opérateur et référence
 * de l'application (MA-ORG-ddMMyy-XXXX) quand le SMS la reprend.
 */
abstract class MomoSmsParser(
    final override val operator: Operator,
    private val senderKeywords: List<String>,
) : SmsParser {

    override fun accepts(record: SmsRecord): Boolean {
        // Spaces are removed first, so an address like "Mobile Money" still matches the keyword
        // "MobileMoney". A null address is rejected.
        val address = record.address?.replace(" ", "") ?: return false
        return senderKeywords.any { address.contains(it, ignoreCase = true) }
    }

    override fun parse(record: SmsRecord): ParsedSms? {
        // Collapsing all whitespace to single spaces lets patterns span what were line breaks in
        // the SMS.
        val body = record.body.replace(Regex("""\s+"""), " ").trim()
        val lower = body.lowercase()
        val amountMatch = AMOUNT_REGEX.find(body)
        val balance = BALANCE_REGEX.find(body)?.let { parseAmount(it.groupValues[1]) }
        // A balance-only SMS still yields a ParsedSms, with null type, amount and, unless a
        // currency word appears, currency from the amount.
        if (amountMatch == null && balance == null) return null
        // Incoming words take priority: the outgoing subtype is looked up only when none of them
        // appear.
        val incoming = INCOMING_WORDS.any { it in lower }
        val subtype = if (incoming) null else outgoingSubtype(lower)
        // Type is null when no amount was found or when an outgoing message matches no subtype
        // keyword; EXTERNAL_TRANSACTION always comes with a subtype.
        val type = when {
            amountMatch == null -> null
            incoming -> TransactionType.INCOMING_TRANSFER
            subtype != null -> TransactionType.EXTERNAL_TRANSACTION
            else -> null
        }
        // "de NOM (229…)" ou "du 229… NOM" : le premier qui va dans le sens de l'opération.
        val counterparty = COUNTERPARTY_REGEX.findAll(body)
            .firstOrNull { (it.groupValues[1].lowercase() in FROM_WORDS) == incoming }
            ?.groupValues
        // Counterparty groups are 1 preposition, 2 name then 3 phone, or 4 phone then 5 name.
        // Whichever form matched fills the name and phone; blank values become null.
        val name = counterparty?.let { it[2].ifEmpty { it[5] } }?.trim()?.ifEmpty { null }
        val phone = counterparty?.let { it[3].ifEmpty { it[4] } }?.ifEmpty { null }
        // The same name and phone go to sender fields for incoming messages and to receiver fields
        // otherwise.
        return ParsedSms(
            transactionType = type,
            externalSubtype = if (type == TransactionType.EXTERNAL_TRANSACTION) subtype else null,
            amount = amountMatch?.let { parseAmount(it.groupValues[2].ifEmpty { it.groupValues[3] }) },
            balance = balance,
            currency = amountMatch?.let { currencyOf(it.groupValues[1].ifEmpty { it.groupValues[4] }) }
                ?: CURRENCY_REGEX.find(body)?.let { currencyOf(it.value) },
            sender = if (incoming) name else null,
            senderPhone = if (incoming) phone else null,
            receiver = if (incoming) null else name,
            receiverPhone = if (incoming) null else phone,
            // L'identifiant de transaction prime sur une "Reference" libre saisie par le client.
            reference = REFERENCE_REGEXES.firstNotNullOfOrNull { it.find(body)?.groupValues?.get(1) },
            appReference = APP_REFERENCE_REGEX.find(body)?.value,
            receivedAt = record.timestampMillis,
        )
    }

    /**
     * The first matching branch wins. For example, a body containing both "cash out" and
     * "transfer" is CASH_OUT. TRANSFER_SENT is tested last so its generic words do not override
     * more specific ones.
     */
    private fun outgoingSubtype(lower: String): ExternalSubtype? = when {
        listOf("cash in", "cashin", "depot", "dépôt").any { it in lower } -> ExternalSubtype.CASH_IN
        listOf("cash out", "cashout", "retrait").any { it in lower } -> ExternalSubtype.CASH_OUT
        listOf("airtime", "recharge", "crédit de communication", "credit de communication").any { it in lower } ->
            ExternalSubtype.AIRTIME
        listOf("merchant", "marchand").any { it in lower } -> ExternalSubtype.MERCHANT_PAYMENT
        listOf("reversal", "annulation", "remboursement").any { it in lower } -> ExternalSubtype.REVERSAL
        listOf("cashback").any { it in lower } -> ExternalSubtype.CASHBACK
        listOf("payment made", "payment to", "you have sent", "transfer", "transfert", "envoy", "paiement").any { it in lower } ->
            ExternalSubtype.TRANSFER_SENT
        else -> null
    }

    /**
     * Examples: "1,250.50" has a two-digit tail, so it becomes "1250.50"; "1.250" has no 1–2 digit
     * tail after a separator, so it becomes 1250; "25,5" becomes 25.5. A trailing "5000." is
     * trimmed to 5000.
     */
    private fun parseAmount(raw: String): Double? {
        val cleaned = raw.replace(Regex("""[\s\u00a0\u202f]"""), "").trimEnd('.', ',')
        // "1,250.50" (anglais) ou "1.250" / "1 250" (français) : le dernier séparateur suivi
        // de deux chiffres est la décimale, les autres groupent les milliers.
        val decimal = Regex("""[.,](\d{1,2})$""").find(cleaned)
        return if (decimal != null) {
            (cleaned.substring(0, decimal.range.first).replace(Regex("[.,]"), "") + "." + decimal.groupValues[1]).toDoubleOrNull()
        } else {
            cleaned.replace(Regex("[.,]"), "").toDoubleOrNull()
        }
    }

    /**
     * Only the cedi forms map to GHS; every other currency token, including FCFA and CFA, maps to
     * XOF.
     */
    private fun currencyOf(raw: String): String = when (raw.uppercase()) {
        "GHS", "GH¢", "GHC" -> "GHS"
        else -> "XOF"
    }

    private companion object {
        const val CURRENCY = """GHS|GH¢|GHC|XOF|FCFA|F\s?CFA|CFA"""
        /**
         * A number must start and end with a digit, so trailing separators or spaces are not
         * captured; a single digit is allowed on its own.
         */
        const val NUMBER = """\d[\d\s\u00a0\u202f.,]*\d|\d"""
        /**
         * Groups 1 and 2 match currency-then-number; groups 3 and 4 match number-then-currency.
         * parse uses whichever pair is non-empty.
         */
        val AMOUNT_REGEX = Regex("""\b($CURRENCY)\s*($NUMBER)|($NUMBER)\s*($CURRENCY)\b""", RegexOption.IGNORE_CASE)
        val CURRENCY_REGEX = Regex(CURRENCY, RegexOption.IGNORE_CASE)
        /**
         * Longer labels are listed before the bare "solde". The number may follow an optional "is"
         * or "est de", a colon and a currency.
         */
        val BALANCE_REGEX = Regex(
            """(?:new balance|current balance|available balance|your balance|nouveau solde|solde disponible|solde actuel|votre solde|solde)\s*(?:is|est(?: de)?)?\s*:?\s*(?:$CURRENCY)?\s*($NUMBER)""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Tried in order: a transaction-id label first, then "ref" or "référence" with a mandatory
         * colon.
         */
        val REFERENCE_REGEXES = listOf(
            Regex(
                """(?:financial transaction id|transaction id|trans id|id de la transaction|id transaction|txn id)\s*:?\s*([A-Za-z0-9]+)""",
                RegexOption.IGNORE_CASE,
            ),
            Regex("""\br[ée]f(?:[ée]rence)?\s*:\s*([A-Za-z0-9][A-Za-z0-9-]*[A-Za-z0-9])""", RegexOption.IGNORE_CASE),
        )
        /**
         * Case-sensitive, with uppercase segments, exactly six digits and four trailing
         * characters.
         */
        val APP_REFERENCE_REGEX = Regex("""\bMA-[A-Z0-9]+-\d{6}-[A-Z0-9]{4}\b""")
        // Nom : mots en majuscules ("KOFFI DOSSOU"), arrêté au premier mot en minuscules.
        const val NAME = """[A-ZÀ-Ý][A-ZÀ-Ý'-]*(?![a-zà-ÿ\d])(?:\s+[A-ZÀ-Ý][A-ZÀ-Ý'-]*(?![a-zà-ÿ\d]))*"""
        /**
         * An optional plus followed by 8 to 13 digits.
         */
        const val PHONE = """\+?\d{8,13}"""
        /**
         * The lookbehind stops a preposition from matching inside a word. Only the preposition is
         * case-insensitive, via (?i:); names must stay uppercase.
         */
        val COUNTERPARTY_REGEX = Regex(
            """(?<![\w])((?i:from|de|du|to|au|à|a))\s+(?:($NAME)\s*\(?($PHONE)?\)?|($PHONE)\s*\(?($NAME)?\)?)""",
        )
        /**
         * These prepositions mark the source of funds; "to", "au", "à" and "a" mark the
         * destination.
         */
        val FROM_WORDS = setOf("from", "de", "du")
        val INCOMING_WORDS = listOf("received", "reçu", "recu", "payment received", "vous avez reçu")
    }
}

/** SMS MTN Mobile Money (expéditeurs "MobileMoney", "MTN", "MoMo"). */
class MtnParser : MomoSmsParser(Operator.MTN, listOf("MobileMoney", "MTN", "MoMo"))

/** SMS Moov Money (expéditeurs "Moov", "MoovMoney", "Flooz"). */
class MoovParser : MomoSmsParser(Operator.MOOV, listOf("Moov", "Flooz"))
