package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdFlowCatalog
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.model.ussd.UssdProvider

/**
 * Séquences USSD MTN Ghana : tous les types du Ghana, référence envoyée (le Ghana la prend en charge).
 * Code de base : le seul indice du code est le défaut de diagnostic du service Accessibility (*171#).
 * Les chiffres de menu ne viennent ni du code ni d'une source publiée : la structure
 * suit MTN Bénin et l'agent les corrige dans l'éditeur de flux USSD (ajustements utilisateur).
 */
class MtnGhanaFlowCatalog : UssdFlowCatalog {
    override val provider = UssdProvider(
        country = Country.GHANA,
        hotline = "MTN",
        baseCode = BASE_CODE
    )

    /** Types couverts : ceux de la fiche pays de [com.galriren.momoassistant.domain.model.CountryCapabilityRegistry]. */
    private val flows = mapOf(
        catalogFlow(TransactionType.CASH_IN, BASE_CODE, KEYWORD, *menu("3", "1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendReference, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.CASH_OUT, BASE_CODE, KEYWORD, *menu("2", "2"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.MONEY_TRANSFER, BASE_CODE, KEYWORD, *menu("7", "1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendReference, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.MERCHANT_PAYMENT, BASE_CODE, KEYWORD, *menu("4", "1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendReference, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.AIRTIME_TRANSFER, BASE_CODE, KEYWORD, *menu("5", "1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.AGENT_PAYMENT, BASE_CODE, KEYWORD, *menu("8"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendReference, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.BALANCE_CHECK, BASE_CODE, KEYWORD, *menu("1"), UssdFlowStep.SendPin),
        catalogFlow(TransactionType.COMMISSION_CHECK, BASE_CODE, KEYWORD, *menu("6", "2"), UssdFlowStep.SendPin),
    )

    private companion object {
        const val BASE_CODE = "*171#"
        const val KEYWORD = "MTN"
    }

    override fun getFlow(transaction: Transaction): UssdFlow? = flows[transaction.transactionType]
}
