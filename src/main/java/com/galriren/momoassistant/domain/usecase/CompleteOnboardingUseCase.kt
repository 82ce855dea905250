package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.TransactionProvider
import com.galriren.momoassistant.domain.repository.UserRepository
import java.util.Locale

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
            completeOnboardingUseCaseInvoke2(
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
