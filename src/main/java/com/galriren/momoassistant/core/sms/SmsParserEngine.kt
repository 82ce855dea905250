package com.galriren.momoassistant.core.sms

import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.sim.SimCardInfo
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.domain.model.sms.ExternalSubtype
import com.galriren.momoassistant.domain.model.sms.ParsedSms

/** Parser d'un opérateur : reconnaît ses SMS et en extrait l'opération. */
interface SmsParser {
    val operator: Operator

    /** Vrai si ce SMS vient de cet opérateur. */
    fun accepts(record: SmsRecord): Boolean

    /** L'opération lue, null si le SMS n'est pas une notification mobile money. */
    fun parse(record: SmsRecord): ParsedSms?
}

/** SIMs présentes dans le téléphone. */
interface KnownSimProvider {
    fun knownSims(): List<SimCardInfo>
}

/** Comptes marchands connus (numéro ou code marchand). */
interface MerchantAccountProvider {
    fun isMerchantAccount(account: String): Boolean
}

/**
 * Moteur de parsing SMS : le premier parser qui accepte le SMS le lit ; null si non MoMo.
 *
 * - L'opérateur détecté n'est retenu que si une SIM du téléphone est de cet opérateur
 *   (ou si aucune SIM n'est lisible).
 * - Un envoi vers un compte marchand connu est classé paiement marchand.
 */
class SmsParserEngine(
    private val parsers: List<SmsParser>,
    private val knownSimProvider: KnownSimProvider,
    private val merchantProvider: MerchantAccountProvider,
) {
    fun parse(record: SmsRecord): ParsedSms? {
        val parser = parsers.firstOrNull { it.accepts(record) } ?: return null
        val parsed = parser.parse(record) ?: return null
        val sims = knownSimProvider.knownSims()
        val operatorConfirmed = sims.isEmpty() || sims.any { it.carrierName.contains(parser.operator.name, ignoreCase = true) }
        val receiverPhone = parsed.receiverPhone
        val toMerchant = parsed.externalSubtype == ExternalSubtype.TRANSFER_SENT &&
            receiverPhone != null && merchantProvider.isMerchantAccount(receiverPhone)
        return parsed.copy(
            detectedOperator = if (operatorConfirmed) parser.operator else null,
            externalSubtype = if (toMerchant) ExternalSubtype.MERCHANT_PAYMENT else parsed.externalSubtype,
            subscriptionId = record.subscriptionId,
        )
    }
}

/** Les SIMs vues par [SimInfoProvider] ; vide sans permission ou sans SIM. */
class SimInfoKnownSimProvider(private val simInfoProvider: SimInfoProvider) : KnownSimProvider {
    override fun knownSims(): List<SimCardInfo> =
        (simInfoProvider.getAvailableSims() as? SimSelectionResult.Available)?.simCards.orEmpty()
}

/** Comptes marchands tenus en mémoire ; vide par défaut. */
class InMemoryMerchantAccountProvider(
    private val accounts: Set<String> = emptySet(),
) : MerchantAccountProvider {
    override fun isMerchantAccount(account: String): Boolean = account in accounts
}
