package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.model.User

/** Ce que l'onboarding a créé ou réutilisé. */
data class OnboardingResult(
    val organization: Organization,
    val stationId: Long,
    val user: User
)
