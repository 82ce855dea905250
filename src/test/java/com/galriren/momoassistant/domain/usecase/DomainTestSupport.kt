package com.galriren.momoassistant.domain.usecase

import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.domain.model.Country

/** Conteneur de l'application démarrée par Robolectric. */
internal fun appContainer(): AppContainer =
    ApplicationProvider.getApplicationContext<TgaMomoApplication>().container

/** Onboarding complet puis attribution de l'appareil à l'agent créé, comme l'écran de connexion. */
internal suspend fun AppContainer.onboardAndOwn(code: String = "TST"): OnboardingResult {
    val result = completeOnboardingUseCase(
        orgName = "Réseau Test",
        orgCode = code,
        stationName = "Station Cotonou",
        agentName = "Koffi Agent",
        primaryCountry = Country.BENIN,
        secondaryCountry = Country.TOGO,
    )
    assignDeviceOwnerUseCase(organizationId = result.organization.id, userId = result.user.id)
    return result
}
