/*
 * Robolectric tests for choosing a network profile and a SIM from a typed phone number. The first
 * test fakes two active SIMs, completes onboarding for Benin, and detects the operator from a
 * number. It then finds the single matching active profile and links it to SIM 2. It checks that
 * the carrier keyword resolves to that SIM's carrier name, slot index and subscription id, and
 * that the linked profile comes first. The second test checks detection for numbers that do or do
 * not identify a country and an operator.
 */
package com.galriren.momoassistant.core.contact

import android.Manifest
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.usecase.ResolveSimCarrierKeywordUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class WalletChooserFromNumberTest {

    @Test
    fun typedNumberPicksProfileAndItsSimForTheChooser() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
        val c = app.container
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Subscription ids 11 and 12 sit in slots 0 and 1. The expected Result below pairs "Moov
        // Africa" with slot 1 and id 12, that is, the second fake SIM.
        val sims: List<SubscriptionInfo> = listOf(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("MTN BJ").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Moov Africa").buildSubscriptionInfo(),
        )
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
        c.completeOnboardingUseCase("Réseau", "TST", "Station", "Agent", Country.BENIN, null)

        // Le numéro tapé désigne Moov Bénin ; le profil correspondant est unique.
        val detection = NetworkDetector.detect("+229 01 95 00 00 00")
        assertEquals(NetworkDetection(Country.BENIN, Operator.MOOV), detection)
        // single fails the test if no active profile, or more than one, matches the detected
        // country and operator.
        val profile = c.getActiveNetworkProfilesUseCase().first()
            .single { it.country == detection.country && it.matchedOperator() == detection.operator }

        // Linking SIM_2 to the profile is what makes the resolver pick the second subscription
        // rather than the first.
        c.simNetworkAssociationRepository.save(SimNetworkAssociation(SimSlot.SIM_2, profile.id, 0L))
        val result = c.resolveSimCarrierKeywordUseCase(profile, "Moov")
        assertEquals(ResolveSimCarrierKeywordUseCase.Result("Moov Africa", 1, 12), result)
        // Le profil lié à une SIM passe en tête des profils actifs.
        assertEquals(profile.id, c.getActiveNetworkProfilesUseCase().first().first().id)
    }

    @Test
    fun ambiguousOrUnknownNumbersGiveNoChoice() {
        assertEquals(NetworkDetection(Country.GHANA, Operator.MTN), NetworkDetector.detect("0241234567"))
        assertEquals(NetworkDetection(Country.COTE_DIVOIRE, Operator.MTN), NetworkDetector.detect("+225 05 12 34 56 78"))
        // 8 chiffres : Bénin, Togo ou Burkina — pays inconnu.
        assertNull(NetworkDetector.detect("97000000").country)
        // 01 + 8 chiffres : numéro béninois, quel que soit l'opérateur.
        assertEquals(NetworkDetection(Country.BENIN, Operator.MTN), NetworkDetector.detect("0197334455"))
        // A number with too few digits gives a detection with neither a country nor an operator.
        assertEquals(NetworkDetection(null, null), NetworkDetector.detect("0241"))
    }
}
