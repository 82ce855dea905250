/*
 * Picks the confirmation-screen parser for a network profile by country and operator key, scanning
 * entries in list order.
 */
package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.ConfirmationParser
import com.galriren.momoassistant.core.ussd.DefaultConfirmationParser
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile

/** Parser de l'écran de confirmation par pays et opérateur ; [DefaultConfirmationParser] sinon. */
class ConfirmationParserRegistry(private val entries: List<Entry>) {

    data class Entry(val country: Country, val operator: String, val parser: ConfirmationParser)

    /**
     * Operators are compared through matchesOperatorKey; the first matching entry wins, so a later
     * duplicate is never used.
     */
    fun resolve(profile: NetworkProfile): ConfirmationParser =
        entries.firstOrNull { it.country == profile.country && profile.matchesOperatorKey(it.operator) }
            ?.parser ?: DefaultConfirmationParser
}
