/*
 * Runs onboarding through the app container and reads back the rows it creates. The first test
 * checks that inputs are trimmed and the code uppercased, the default agent permissions, one
 * network profile per shipped operator for Benin, and that the current profile points at the new
 * agent, station and organization once the device owner is assigned. The second runs onboarding
 * twice and expects rows to be reused, the organization code updated, a single active owner and no
 * duplicate profiles.
 */
package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.security.AgentPermission
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun onboardingCreatesOrganizationStationAgentAndProfileReadsBack() = runBlocking {
        val container = appContainer()
        val result = container.completeOnboardingUseCase(
            orgName = " Réseau Test ",
            orgCode = " tst ",
            stationName = "Station Cotonou",
            agentName = "Koffi Agent",
            primaryCountry = Country.BENIN,
            secondaryCountry = null,
        )
        // " tst " comes back as "TST" and " Réseau Test " as "Réseau Test": both are trimmed, and
        // the code is also uppercased.
        assertEquals("TST", result.organization.organizationCode)
        assertEquals("Réseau Test", result.organization.name)
        // The agent is attached to the station created in the same call.
        assertEquals(result.stationId, result.user.stationId)

        // Permissions d'agent par défaut : tout sauf la gestion des agents.
        val permissions = container.agentPermissionRepository.get(result.user.id)
        assertTrue(permissions.isNotEmpty())
        assertFalse(AgentPermission.CAN_MANAGE_AGENTS in permissions)

        // Profils réseau du pays de l'organisation, un par opérateur livré.
        val profiles = container.networkProfileRepository.getAll().first()
        // Only the labels are compared, as a set, so the order in which profiles are stored does
        // not matter.
        assertEquals(setOf("MTN", "Celtiis", "Moov"), profiles.filter { it.country == Country.BENIN }.map { it.operatorLabel }.toSet())

        container.assignDeviceOwnerUseCase(result.organization.id, result.user.id)
        // getCurrentProfileUseCase is called after the owner is assigned; the !! fails the test if
        // it still returns null.
        val profile = container.getCurrentProfileUseCase()!!
        assertEquals(result.user.id, profile.user.id)
        assertEquals("Station Cotonou", profile.station?.name)
        assertEquals("TST", profile.organization.organizationCode)
    }

    @Test
    fun rerunReusesRowsAndReassigningOwnerKeepsOneActive() = runBlocking {
        val container = appContainer()
        val first = container.onboardAndOwn()
        val second = container.onboardAndOwn(code = "ABC")
        assertEquals(first.organization.id, second.organization.id)
        assertEquals(first.stationId, second.stationId)
        assertEquals(first.user.id, second.user.id)
        assertEquals("ABC", container.organizationRepository.getById(first.organization.id)!!.organizationCode)
        assertEquals(1, container.organizationRepository.getAll().first().size)
        // onboardAndOwn assigns an owner on every run, yet only one owner row stays active.
        assertEquals(1, container.deviceOwnerRepository.getAll().first().count { it.isActive })
        // Pas de profils en double après une seconde graine.
        val profiles = container.networkProfileRepository.getAll().first()
        // If the count of distinct (country, label) pairs equals the list size, no profile was
        // seeded twice.
        assertEquals(profiles.size, profiles.map { it.country to it.operatorLabel }.distinct().size)
    }
}
