package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdFlowCatalog
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.model.ussd.UssdProvider

/**
 * Séquences USSD MTN Togo : transfert, paiements, retrait, solde et airtime (pas de dépôt,
 * de commission ni de référence au Togo).
 * Code de base inconnu (ni dans le code ni publié) : laissé vide, à saisir dans l'éditeur de flux USSD.
 * Les chiffres de menu ne viennent ni du code ni d'une source publiée : la structure
 * suit MTN Bénin et l'agent les corrige dans l'éditeur de flux USSD (ajustements utilisateur).
 */
class MtnTogoFlowCatalog : UssdFlowCatalog {
    override val provider = UssdProvider(
        country = Country.TOGO,
        hotline = "MTN",
        baseCode = BASE_CODE
    )

    /** Types couverts : ceux de la fiche pays de [com.galriren.momoassistant.domain.model.CountryCapabilityRegistry]. */
    private val flows = mapOf(
        catalogFlow(TransactionType.CASH_OUT, BASE_CODE, KEYWORD, *menu("2", "2"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.MONEY_TRANSFER, BASE_CODE, KEYWORD, *menu("7", "1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.MERCHANT_PAYMENT, BASE_CODE, KEYWORD, *menu("4", "1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.AIRTIME_TRANSFER, BASE_CODE, KEYWORD, *menu("5", "1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.AGENT_PAYMENT, BASE_CODE, KEYWORD, *menu("8"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.BALANCE_CHECK, BASE_CODE, KEYWORD, *menu("1"), UssdFlowStep.SendPin),
    )

    private companion object {
        const val BASE_CODE = ""
        const val KEYWORD = "MTN"
    }

    override fun getFlow(transaction: Transaction): UssdFlow? = flows[transaction.transactionType]
}
