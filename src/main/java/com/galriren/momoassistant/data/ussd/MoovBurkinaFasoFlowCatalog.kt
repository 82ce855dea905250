package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdFlowCatalog
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.model.ussd.UssdProvider

/**
 * Séquences USSD Moov Money Burkina Faso (code court public *555#) : transfert, paiements,
 * retrait, solde et airtime.
 * Les chiffres de menu ne viennent ni du code ni d'une source publiée : la structure
 * suit MTN Bénin et l'agent les corrige dans l'éditeur de flux USSD (ajustements utilisateur).
 */
class MoovBurkinaFasoFlowCatalog : UssdFlowCatalog {
    override val provider = UssdProvider(
        country = Country.BURKINA_FASO,
        hotline = "Moov",
        baseCode = BASE_CODE
    )

    /** Types couverts : ceux de la fiche pays de [com.galriren.momoassistant.domain.model.CountryCapabilityRegistry]. */
    private val flows = mapOf(
        catalogFlow(TransactionType.MONEY_TRANSFER, BASE_CODE, KEYWORD, *menu("1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.CASH_OUT, BASE_CODE, KEYWORD, *menu("2"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.AIRTIME_TRANSFER, BASE_CODE, KEYWORD, *menu("3"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.MERCHANT_PAYMENT, BASE_CODE, KEYWORD, *menu("4"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.AGENT_PAYMENT, BASE_CODE, KEYWORD, *menu("5"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.BALANCE_CHECK, BASE_CODE, KEYWORD, *menu("6", "1"), UssdFlowStep.SendPin),
    )

    private companion object {
        const val BASE_CODE = "*555#"
        const val KEYWORD = "Moov"
    }

    override fun getFlow(transaction: Transaction): UssdFlow? = flows[transaction.transactionType]
}
