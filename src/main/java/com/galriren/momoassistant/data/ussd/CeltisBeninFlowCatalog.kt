package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdFlowCatalog
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.model.ussd.UssdProvider

/**
 * Séquences USSD Celtiis Bénin : tous les types du Bénin, sans référence ; l'airtime passe par
 * un forfait (voix, voix+data, data, crédit).
 * Code de base inconnu (ni dans le code ni publié) : laissé vide, à saisir dans l'éditeur de flux USSD.
 * Les chiffres de menu ne viennent ni du code ni d'une source publiée : la structure
 * suit MTN Bénin et l'agent les corrige dans l'éditeur de flux USSD (ajustements utilisateur).
 */
class CeltisBeninFlowCatalog : UssdFlowCatalog {
    override val provider = UssdProvider(
        country = Country.BENIN,
        hotline = "Celtiis",
        baseCode = BASE_CODE
    )

    /** Types couverts : ceux de la fiche pays de [com.galriren.momoassistant.domain.model.CountryCapabilityRegistry]. */
    private val flows = mapOf(
        catalogFlow(TransactionType.MONEY_TRANSFER, BASE_CODE, KEYWORD, *menu("1"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.CASH_OUT, BASE_CODE, KEYWORD, *menu("2"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.MERCHANT_PAYMENT, BASE_CODE, KEYWORD, *menu("4"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.AGENT_PAYMENT, BASE_CODE, KEYWORD, *menu("5"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.BALANCE_CHECK, BASE_CODE, KEYWORD, *menu("6", "1"), UssdFlowStep.SendPin),
        catalogFlow(TransactionType.CASH_IN, BASE_CODE, KEYWORD, *menu("7"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendAmount, UssdFlowStep.SendPin),
        catalogFlow(TransactionType.COMMISSION_CHECK, BASE_CODE, KEYWORD, *menu("6", "2"), UssdFlowStep.SendPin),
    )

    private companion object {
        const val BASE_CODE = ""
        const val KEYWORD = "Celtiis"
        val VOICE_ONLY_AMOUNTS = listOf(100.0, 150.0, 200.0, 500.0, 1000.0, 1500.0, 2000.0, 2500.0, 5000.0, 10000.0)
        val VOICE_AND_DATA_AMOUNTS = listOf(150.0, 300.0, 500.0, 900.0, 1300.0, 2500.0, 5000.0)
        val PACKAGE_MENU = mapOf(
            AirtimePackageType.VOICE_ONLY to "1",
            AirtimePackageType.VOICE_AND_DATA to "2",
            AirtimePackageType.DATA_ONLY to "3",
            AirtimePackageType.CREDIT_ONLY to "4",
        )
    }

    /**
     * Airtime : un type de forfait est exigé. Voix et voix+data n'acceptent que les montants de
     * leur table (les mêmes que le formulaire) ; data seule et crédit acceptent tout montant.
     */
    override fun getFlow(transaction: Transaction): UssdFlow? {
        if (transaction.transactionType == TransactionType.AIRTIME_TRANSFER) {
            return getAirtimeFlow(transaction)
        }
        return flows[transaction.transactionType]
    }

    private fun getAirtimeFlow(transaction: Transaction): UssdFlow? {
        val packageType = transaction.airtimePackageType ?: return null
        val table = when (packageType) {
            AirtimePackageType.VOICE_ONLY -> VOICE_ONLY_AMOUNTS
            AirtimePackageType.VOICE_AND_DATA -> VOICE_AND_DATA_AMOUNTS
            AirtimePackageType.DATA_ONLY, AirtimePackageType.CREDIT_ONLY -> null
        }
        val packageMenu = PACKAGE_MENU.getValue(packageType)
        // Forfait à montant fixe : le choix de menu est le rang du montant dans la table (1, 2, …).
        val amountSteps = if (table != null) {
            val index = table.indexOf(transaction.amount)
            if (index < 0) return null
            menu((index + 1).toString())
        } else {
            arrayOf<UssdFlowStep>(UssdFlowStep.SendAmount)
        }
        return catalogFlow(
            TransactionType.AIRTIME_TRANSFER, BASE_CODE, KEYWORD,
            *menu("3", packageMenu), UssdFlowStep.SendPhoneNumber, *amountSteps, UssdFlowStep.SendPin,
        ).second
    }
}
