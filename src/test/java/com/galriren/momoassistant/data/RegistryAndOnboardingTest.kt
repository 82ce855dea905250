/*
 * Tests onboarding and transactions through the container. They check that onboarding writes the
 * organization, station and user, and that a second run reuses them. They check that assigning the
 * device owner twice leaves one active owner. They also check that a failing unit of work writes
 * nothing, and that deleting an organization removes its stations.
 */
package com.galriren.momoassistant.data

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Organization
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistryAndOnboardingTest {

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = installKeyStore()
    }

    @Test
    fun onboardingWritesRegistryAndOwnerIsAssigned() = runBlocking {
        val c = container()
        val result = c.completeOnboardingUseCase("Reseau Sud", " tga ", "Cotonou", "Awa", Country.BENIN, null)
        // The code given with spaces and lowercase letters is trimmed and uppercased.
        assertEquals("TGA", result.organization.organizationCode)
        assertEquals(Country.BENIN, c.organizationRepository.getById(result.organization.id)?.primaryCountry)
        assertEquals(listOf("Cotonou"), c.stationRepository.getStationsForOrganization(result.organization.id).map { it.name })
        assertEquals(listOf("Awa"), c.userRepository.getByOrganization(result.organization.id).first().map { it.displayName })

        // Une seconde exécution réutilise tout au lieu de dupliquer.
        c.completeOnboardingUseCase("reseau sud", "TGA", "cotonou", "awa", Country.BENIN, null)
        // The second run, differing only in letter case, reuses the existing organization and
        // user.
        assertEquals(1, c.organizationRepository.getAll().first().size)
        assertEquals(1, c.userRepository.getAll().first().size)

        c.assignDeviceOwnerUseCase(result.organization.id, result.user.id)
        c.assignDeviceOwnerUseCase(result.organization.id, result.user.id)
        // Assigning the same owner twice still leaves exactly one active owner.
        assertEquals(1, c.deviceOwnerRepository.getAll().first().count { it.isActive })
        assertEquals(result.user.id, c.deviceOwnerRepository.getActive().first()?.userId)
    }

    @Test
    fun failedUnitOfWorkWritesNothing() = runBlocking {
        val c = container()
        val outcome = runCatching {
            // The insert happens inside the transaction and is followed by an error. runCatching
            // captures the failure, and the insert must be rolled back.
            c.transactionProvider.runInTransaction {
                c.organizationRepository.insert(Organization(name = "Fantome"))
                error("échec au milieu de l'onboarding")
            }
        }
        assertTrue(outcome.isFailure)
        assertTrue(c.organizationRepository.getAll().first().isEmpty())
    }

    @Test
    fun deletingOrganizationRemovesItsStations() = runBlocking {
        val c = container()
        val result = c.completeOnboardingUseCase("Nord", "N1", "Parakou", "Bio", Country.BENIN, Country.TOGO)
        c.organizationRepository.delete(result.organization)
        // Deleting the organization also removes the stations created for it.
        assertTrue(c.stationRepository.getStationsForOrganization(result.organization.id).isEmpty())
    }
}
