/*
 * Delegates status classification unchanged to the shared classifier and adds MTN-specific balance
 * parsing, keyed on the "Available Balance" label and the currency code given at construction.
 */
package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.utils.extractMtnAvailableAmountRaw
import com.galriren.momoassistant.core.ussd.UssdParsedBalance
import com.galriren.momoassistant.core.ussd.UssdResponseParser
import com.galriren.momoassistant.core.ussd.UssdResultClassifier
import com.galriren.momoassistant.domain.model.TransactionStatus

/** Réponses USSD MTN : mêmes règles que [UssdResultClassifier], solde "Available Balance". */
class MtnUssdResponseParser(private val currencyCode: String) : UssdResponseParser {

    override fun classify(text: String?): TransactionStatus? = UssdResultClassifier.classify(text)

    /**
     * Returns null when the extractor finds no amount, so callers must handle a missing balance.
     */
    override fun parseBalance(text: String): UssdParsedBalance? =
        text.extractMtnAvailableAmountRaw(currencyCode, "Available Balance")?.let { UssdParsedBalance(it) }
}
