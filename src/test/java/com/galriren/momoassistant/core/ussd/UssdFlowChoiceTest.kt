/*
 * Checks how the app container turns a network profile and a transaction into a USSD flow, and
 * also covers SIM detection, reference formatting and result classification. Each test takes its
 * services from the application container and builds transactions with the local tx helper. It
 * then asserts on the steps that the profile's catalog returns from getFlow. A saved override
 * reaches an already obtained catalog only after a delay, so the override test polls before it
 * asserts. The other tests are plain calls with direct assertions.
 */
package com.galriren.momoassistant.core.ussd

import android.Manifest
import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.CountryCapabilityRegistry
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.sim.SimSelectionResult
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.UssdFlowConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class UssdFlowChoiceTest {

    private val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
    /**
     * Every test in this class draws its repositories and registries from this one container,
     * taken from the Robolectric application.
     */
    private val c = app.container

    /**
     * The operator is always the same fixed enum value, whatever the profile's label. The catalog
     * is therefore chosen from the profile alone, and networkProfileId is what links the
     * transaction to any override saved for that profile id.
     */
    private fun tx(profile: NetworkProfile, type: TransactionType, amount: Double = 1000.0, pkg: AirtimePackageType? = null) =
        Transaction(
            country = profile.country, operator = Operator.MTN, transactionType = type, amount = amount,
            phoneNumber = "97000000", airtimePackageType = pkg, networkProfileId = profile.id,
        )

    @Test
    fun userOverrideReplacesTheBuiltInFlowOfItsProfileAndTypeOnly() = runBlocking {
        val id = c.networkProfileRepository.insert(NetworkProfile(name = "MTN Bénin", country = Country.BENIN, operatorLabel = "MTN"))
        // The profile is rebuilt with the returned id instead of being read back, so that its id
        // equals the key the override is saved under.
        val profile = NetworkProfile(id = id, name = "MTN Bénin", country = Country.BENIN, operatorLabel = "MTN")
        val catalog = c.ussdProviderRegistry.getCatalog(profile)
        assertEquals("*880#", catalog.provider.baseCode)
        // Before any override exists, the built-in cash-out flow opens by dialling the provider's
        // base code.
        assertEquals(UssdFlowStep.Dial("*880#"), catalog.getFlow(tx(profile, TransactionType.CASH_OUT))!!.steps.first())

        val custom = listOf(UssdFlowStep.Dial("*880*2#"), UssdFlowStep.SendPhoneNumber, UssdFlowStep.SendPin, UssdFlowStep.CaptureResult)
        // Overrides are keyed by the pair of profile id and transaction type.
        c.ussdFlowConfigRepository.save(UssdFlowConfig(id, TransactionType.CASH_OUT, custom))
        // The catalog fetched before the save only shows the override after a delay. The loop
        // re-reads it every 50 ms for up to 5 s. If the override never appears, the assertion
        // below fails rather than the loop hanging.
        val deadline = System.currentTimeMillis() + 5_000
        while (catalog.getFlow(tx(profile, TransactionType.CASH_OUT))!!.steps != custom && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        // A catalog fetched again after the save must return the custom steps as well.
        assertEquals(custom, c.ussdProviderRegistry.getCatalog(profile).getFlow(tx(profile, TransactionType.CASH_OUT))!!.steps)
        // The cash-in flow of the same profile keeps its built-in third step, so the override
        // replaced only cash-out.
        assertEquals(UssdFlowStep.SendMenuInput("3"), catalog.getFlow(tx(profile, TransactionType.CASH_IN))!!.steps[2])
        // A profile with a different id (id + 1) still gets the built-in dial, so the override is
        // matched by profile id and not by country or label.
        assertEquals(UssdFlowStep.Dial("*880#"), catalog.getFlow(tx(profile.copy(id = id + 1), TransactionType.CASH_OUT))!!.steps.first())
    }

    @Test
    fun everyCatalogOffersExactlyItsCountrysTypes() {
        // Eight profiles over five countries, with several operator labels per country, so every
        // built-in catalog is visited.
        val profiles = listOf(
            NetworkProfile(name = "a", country = Country.GHANA, operatorLabel = "MTN"),
            NetworkProfile(name = "b", country = Country.BENIN, operatorLabel = "Celtiis"),
            NetworkProfile(name = "c", country = Country.BENIN, operatorLabel = "Moov"),
            NetworkProfile(name = "d", country = Country.TOGO, operatorLabel = "MTN"),
            NetworkProfile(name = "e", country = Country.COTE_DIVOIRE, operatorLabel = "MTN"),
            NetworkProfile(name = "f", country = Country.COTE_DIVOIRE, operatorLabel = "Moov"),
            NetworkProfile(name = "g", country = Country.BURKINA_FASO, operatorLabel = "Moov"),
            NetworkProfile(name = "h", country = Country.BURKINA_FASO, operatorLabel = "Orange"),
        )
        // Every transaction type except the two incoming or external kinds, which this check
        // leaves out.
        val userTypes = TransactionType.entries - TransactionType.INCOMING_TRANSFER - TransactionType.EXTERNAL_TRANSACTION
        for (profile in profiles) {
            val catalog = c.ussdProviderRegistry.getCatalog(profile)
            assertEquals(profile.country, catalog.provider.country)
            // The chosen provider's hotline must equal the profile's operator label, ignoring
            // case, which shows the catalog is selected by that label.
            assertTrue(profile.operatorLabel.equals(catalog.provider.hotline, ignoreCase = true))
            val capability = CountryCapabilityRegistry.get(profile.country)
            for (type in userTypes) {
                // A package type is always passed so that airtime flows needing one are not
                // rejected merely for lacking it.
                val flow = catalog.getFlow(tx(profile, type, pkg = AirtimePackageType.CREDIT_ONLY))
                // A flow must exist exactly when the country's capability supports the type. The
                // message names the profile and type so a failure shows which pair broke.
                assertEquals("$profile $type", capability.supportsTransactionType(type), flow != null)
                if (flow != null) {
                    // Every returned flow opens with a Dial step and ends with CaptureResult.
                    assertTrue(flow.steps.first() is UssdFlowStep.Dial && flow.steps.last() == UssdFlowStep.CaptureResult)
                    // A reference step must appear exactly when three things hold: the country
                    // supports references, the flow asks for an amount, and the type is one of the
                    // four listed.
                    assertEquals(capability.supportsReference && flow.steps.contains(UssdFlowStep.SendAmount) &&
                        type in setOf(TransactionType.CASH_IN, TransactionType.MONEY_TRANSFER, TransactionType.MERCHANT_PAYMENT, TransactionType.AGENT_PAYMENT),
                        UssdFlowStep.SendReference in flow.steps)
                }
            }
        }
    }

    @Test
    fun celtiisAirtimeNeedsAPackageAndAnAmountFromItsTable() {
        val celtiis = NetworkProfile(name = "Celtiis", country = Country.BENIN, operatorLabel = "Celtiis")
        val catalog = c.ussdProviderRegistry.getCatalog(celtiis)
        // With no package type the airtime flow is null.
        assertNull(catalog.getFlow(tx(celtiis, TransactionType.AIRTIME_TRANSFER)))
        // A voice package with amount 120 is also refused, since that amount is not in the
        // operator's table.
        assertNull(catalog.getFlow(tx(celtiis, TransactionType.AIRTIME_TRANSFER, 120.0, AirtimePackageType.VOICE_ONLY)))
        val voice = catalog.getFlow(tx(celtiis, TransactionType.AIRTIME_TRANSFER, 1500.0, AirtimePackageType.VOICE_ONLY))!!
        // With 1500, the step right after the phone number is a fixed menu input taken from the
        // table, not the amount itself.
        assertEquals(UssdFlowStep.SendMenuInput("6"), voice.steps[voice.steps.indexOf(UssdFlowStep.SendPhoneNumber) + 1])
        val data = catalog.getFlow(tx(celtiis, TransactionType.AIRTIME_TRANSFER, 777.0, AirtimePackageType.DATA_ONLY))!!
        // A data package with amount 777 still gets a flow, and that flow asks for the amount.
        assertTrue(UssdFlowStep.SendAmount in data.steps)
    }

    @Test
    fun profileWithoutCatalogStillGetsOne() {
        val telecel = NetworkProfile(name = "Telecel", country = Country.GHANA, operatorLabel = "Telecel")
        // Even a label with no built-in catalog gets one, and it carries the profile's country.
        val catalog = c.ussdProviderRegistry.getCatalog(telecel)
        assertEquals(Country.GHANA, catalog.provider.country)
        // That fallback catalog offers no flow for cash-out.
        assertNull(catalog.getFlow(tx(telecel, TransactionType.CASH_OUT)))
        // The response and confirmation parser registries fall back to their default objects for
        // such a profile.
        assertEquals(DefaultUssdResponseParser, c.ussdResponseParserRegistry.resolve(telecel))
        assertEquals(DefaultConfirmationParser, c.confirmationParserRegistry.resolve(telecel))
    }

    @Test
    fun simsAreDetectedFromTheSubscriptionManager() {
        // Before READ_PHONE_STATE is granted, detection reports PermissionDenied instead of an
        // empty list.
        assertEquals(SimSelectionResult.PermissionDenied, c.simInfoProvider.getAvailableSims())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val manager = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(manager).setActiveSubscriptionInfoList(listOf(
            sub(11, 0, "MTN BJ"), sub(12, 1, "MOOV BJ"),
        ))
        val sims = (c.simInfoProvider.getAvailableSims() as SimSelectionResult.Available).simCards
        // Slot index 0 maps to SIM_1 and index 1 to SIM_2, and each card keeps its carrier name.
        assertEquals(listOf(SimSlot.SIM_1 to "MTN BJ", SimSlot.SIM_2 to "MOOV BJ"), sims.map { it.slot to it.carrierName })
        // The subscription id comes from the SubscriptionInfo id, here 11 for the first slot.
        assertEquals(11, sims.first().subscriptionId)
    }

    /**
     * Builds a shadow subscription whose carrier and display names are the same text, with the
     * country code set to bj.
     */
    private fun sub(id: Int, slot: Int, carrier: String): SubscriptionInfo = SubscriptionInfoBuilder.newBuilder()
        .setId(id).setSimSlotIndex(slot).setCarrierName(carrier).setDisplayName(carrier).setCountryIso("bj")
        .buildSubscriptionInfo()

    @Test
    fun referencesCarryOrgDateAndTheGeneratorsRandomPart() {
        val date = Date(1_700_000_000_000)
        // The expected day is formatted here with the same ddMMyy pattern in the default time
        // zone, so the assertion holds on any machine.
        val day = SimpleDateFormat("ddMMyy", Locale.US).format(date)
        // The org code is uppercased. With random part XYZW and counter 5, the expected last
        // segment is ZYX5.
        assertEquals("MA-TST-$day-ZYX5", DisplayReferenceFormatter().format("tst", date, counterSequence = 5, randomPart = "XYZW"))
        // A blank org code falls back to TGA.
        assertEquals("MA-TGA-$day-ZYX5", DisplayReferenceFormatter().format(" ", date, counterSequence = 5, randomPart = "XYZW"))
        val first = ReferenceGenerator.generate("tst", date, Random(1))
        // Both calls use a Random seeded with 1, yet the final assertion expects different
        // results. So the generator keeps state of its own between calls besides the Random.
        val second = ReferenceGenerator.generate("tst", date, Random(1))
        // The reference ends in four uppercase letters or digits.
        assertTrue(first, Regex("MA-TST-$day-[0-9A-Z]{4}").matches(first))
        assertTrue("compteur incrémenté", first != second)
    }

    @Test
    fun classifierKeepsAuthorizationScreensPendingAndReadsBothLanguages() {
        // A waiting-for-authorization screen gives null, meaning the result is still pending.
        assertNull(UssdResultClassifier.classify("Waiting for Authorization from 233241234567"))
        assertNull(UssdResultClassifier.classify(" "))
        // Failure wording is recognised in both French and English.
        assertEquals(com.galriren.momoassistant.domain.model.TransactionStatus.FAILED, UssdResultClassifier.classify("Échec : solde insuffisant"))
        assertEquals(com.galriren.momoassistant.domain.model.TransactionStatus.FAILED, UssdResultClassifier.classify("Transaction unsuccessful"))
        assertEquals(com.galriren.momoassistant.domain.model.TransactionStatus.SUCCESS, UssdResultClassifier.classify("Dépôt effectué. Nouveau solde 12 000 FCFA"))
        // The balance parser reads 12 000, with a space as thousands separator, as 12000.
        assertEquals(12_000.0, DefaultUssdResponseParser.parseBalance("Dépôt effectué. Nouveau solde 12 000 FCFA")!!.balance, 0.001)
        // A PIN prompt is not a result either, so it stays null.
        assertNull(UssdResultClassifier.classify("Entrez votre PIN pour confirmer"))
    }
}
