package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.model.Station
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.TransactionProvider
import com.galriren.momoassistant.domain.repository.UserRepository
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Crée (ou réutilise) organisation, station et agent en une seule transaction.
 * Lève une exception en cas d'échec ; rien n'est alors écrit.
 */
class CompleteOnboardingUseCase(
    private val organizationRepository: OrganizationRepository,
    private val stationRepository: StationRepository,
    private val userRepository: UserRepository,
    private val createUserUseCase: CreateUserUseCase,
    private val transactionProvider: TransactionProvider
) {
    suspend operator fun invoke(
        orgName: String,
        orgCode: String,
        stationName: String,
        agentName: String,
        primaryCountry: Country,
        secondaryCountry: Country?
    ): OnboardingResult {
        val cleanCode = orgCode.trim().uppercase(Locale.US)
        return transactionProvider.runInTransaction {
            findOrCreateOnboardingRecords(
                orgName = orgName,
                stationName = stationName,
                agentName = agentName,
                cleanCode = cleanCode,
                primaryCountry = primaryCountry,
                secondaryCountry = secondaryCountry,
                organizationRepository = organizationRepository,
                stationRepository = stationRepository,
                userRepository = userRepository,
                createUserUseCase = createUserUseCase
            )
        }
    }
}

/**
 * Reruns reuse the matching organization, station and agent instead of creating duplicates.
 */
private suspend fun findOrCreateOnboardingRecords(
    orgName: String,
    stationName: String,
    agentName: String,
    cleanCode: String,
    primaryCountry: Country,
    secondaryCountry: Country?,
    organizationRepository: OrganizationRepository,
    stationRepository: StationRepository,
    userRepository: UserRepository,
    createUserUseCase: CreateUserUseCase
): OnboardingResult {
        val trimmedOrgName = orgName.trim()
        val trimmedStationName = stationName.trim()
        val trimmedAgentName = agentName.trim()

        // The match is case-insensitive on the trimmed name, and first() takes a single snapshot
        // of the Flow.
        val existingOrg = organizationRepository.getAll()
            .first()
            .firstOrNull { it.name.equals(trimmedOrgName, ignoreCase = true) }

        val organization = if (existingOrg != null) {
            // An existing organization keeps its stored name and id; only the code and countries
            // are overwritten.
            val updatedOrg = existingOrg.copy(
                organizationCode = cleanCode,
                primaryCountry = primaryCountry,
                secondaryCountry = secondaryCountry
            )
            organizationRepository.update(updatedOrg)
            updatedOrg
        } else {
            val orgId = organizationRepository.insert(
                Organization(
                    name = trimmedOrgName,
                    organizationCode = cleanCode,
                    primaryCountry = primaryCountry,
                    secondaryCountry = secondaryCountry
                )
            )
            // The organization is read back after insert so the returned object carries its stored
            // id.
            organizationRepository.getById(orgId)
                ?: throw IllegalStateException("Impossible de récupérer l'organisation après insertion.")
        }

        val orgId = organization.id
        // Stations are matched only within this organization, so equal names in other
        // organizations don't collide.
        val stationId = stationRepository.getStationsForOrganization(orgId)
            .firstOrNull { it.name.equals(trimmedStationName, ignoreCase = true) }
            ?.id
            ?: stationRepository.insert(
                Station(
                    organizationId = orgId,
                    name = trimmedStationName
                )
            )

        val existingAgent = userRepository.getByOrganization(orgId)
            .first()
            .firstOrNull {
                // An agent counts as existing only if both name and station match; the same name
                // at another station gets a new user.
                it.displayName.equals(trimmedAgentName, ignoreCase = true) &&
                    it.stationId == stationId
            }

        val user = if (existingAgent != null) {
            existingAgent
        } else {
            val userId = createUserUseCase(
                User(
                    organizationId = orgId,
                    stationId = stationId,
                    displayName = trimmedAgentName
                )
            )
            userRepository.getById(userId)
                ?: throw IllegalStateException("Impossible de récupérer l'utilisateur après insertion.")
        }

        return OnboardingResult(
            organization = organization,
            stationId = stationId,
            user = user
        )
    }
