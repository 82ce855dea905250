/*
 * Inserts an enabled network profile for each operator that DEFAULT_OPERATORS lists under each
 * requested country. It skips any country and operator pair that already has a profile, and a
 * country absent from the map adds nothing. CreateUserUseCase calls it with the primary and
 * secondary countries of the user's organization.
 */
package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import kotlinx.coroutines.flow.first

/**
 * Crée les profils réseau par défaut (un par catalogue USSD livré) des pays donnés,
 * sans dupliquer un profil existant de même pays et même opérateur.
 */
class SeedDefaultNetworkProfilesUseCase(
    private val networkProfileRepository: NetworkProfileRepository
) {
    suspend operator fun invoke(countries: Collection<Country>) {
        // The existing list is one snapshot taken before any insert. distinct() is what stops a
        // country passed twice from inserting its operators twice.
        val existing = networkProfileRepository.getAll().first()
        for (country in countries.distinct()) {
            for (operatorLabel in DEFAULT_OPERATORS[country].orEmpty()) {
                // The operator match ignores case, so a stored "mtn" profile for the same country
                // blocks a new "MTN" one.
                val alreadyThere = existing.any {
                    it.country == country && it.operatorLabel.equals(operatorLabel, ignoreCase = true)
                }
                if (alreadyThere) continue
                // For BENIN and "Moov", the name is "Moov " followed by the country label, and the
                // providerCode is "MOOV_" followed by the country's isoCode.
                networkProfileRepository.insert(
                    NetworkProfile(
                        name = "$operatorLabel ${country.label}",
                        country = country,
                        operatorLabel = operatorLabel,
                        providerCode = "${operatorLabel.uppercase()}_${country.isoCode}",
                        isEnabled = true
                    )
                )
            }
        }
    }

    private companion object {
        /** Opérateurs dont un catalogue USSD est livré, par pays. */
        val DEFAULT_OPERATORS: Map<Country, List<String>> = mapOf(
            Country.GHANA to listOf("MTN"),
            Country.BENIN to listOf("MTN", "Celtiis", "Moov"),
            Country.TOGO to listOf("MTN"),
            Country.COTE_DIVOIRE to listOf("MTN", "Moov"),
            Country.BURKINA_FASO to listOf("Moov", "Orange")
        )
    }
}
