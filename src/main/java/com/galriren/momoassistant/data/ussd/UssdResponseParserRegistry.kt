/*
 * Resolves which USSD response parser handles a profile, falling back to the shared default when
 * no entry fits.
 */
package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.DefaultUssdResponseParser
import com.galriren.momoassistant.core.ussd.UssdResponseParser
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile

/** Parser de réponse USSD par pays et opérateur ; [DefaultUssdResponseParser] sinon. */
class UssdResponseParserRegistry(private val entries: List<Entry>) {

    data class Entry(val country: Country, val operator: String, val parser: UssdResponseParser)

    /**
     * First match in list order wins: country must be equal and the operator key must match the
     * label or recognised operator, case ignored.
     */
    fun resolve(profile: NetworkProfile): UssdResponseParser =
        entries.firstOrNull { it.country == profile.country && profile.matchesOperatorKey(it.operator) }
            ?.parser ?: DefaultUssdResponseParser
}
