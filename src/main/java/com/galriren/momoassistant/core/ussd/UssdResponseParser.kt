package com.galriren.momoassistant.core.ussd

import com.galriren.momoassistant.domain.model.TransactionStatus

/**
 * Lecture de la réponse finale de l'opérateur.
 */
interface UssdResponseParser {
    /** SUCCESS / FAILED pour une réponse finale reconnue, null sinon (l'exécuteur attend encore). */
    fun classify(text: String?): TransactionStatus?

    /** Solde du portefeuille lu dans le texte de résultat, null si absent. */
    fun parseBalance(text: String): UssdParsedBalance?
}

/** Parser générique, indépendant de l'opérateur. */
object DefaultUssdResponseParser : UssdResponseParser {
    override fun classify(text: String?): TransactionStatus? = UssdResultClassifier.classify(text)

    override fun parseBalance(text: String): UssdParsedBalance? =
        extractGenericBalance(text)?.let { UssdParsedBalance(it) }
}
