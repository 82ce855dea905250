/*
 * Tests the settings hub under Robolectric: opening every admin screen and returning,
 * SIM-to-profile linking, device toggles, maintenance actions, network profile editing, and the
 * USSD config JSON export/import. UI tests start with openSettings (onboard with PIN "2468", log
 * in, open the hub) and touch rows with row. Leaving or regaining the hub is detected by whether
 * "Maintenance" text is present. Results are read from the container's repositories and prefs
 * through polling waits, because the screens write asynchronously. The JSON test bypasses the UI
 * and calls UssdConfigJsonCodec and onConfigUriPicked directly.
 */
package com.galriren.momoassistant.presentation.settings

import android.Manifest
import android.app.Application
import android.net.Uri
import android.telephony.SubscriptionManager
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.UssdFlowConfig
import com.galriren.momoassistant.presentation.AppUiTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration
import java.io.File

/** Paramètres : accès aux écrans d'administration, réglages de l'appareil, maintenance, export/import USSD. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubTest : AppUiTest() {

    private fun openSettings() {
        onboardAgent(pin = "2468")
        logIn()
        openSettingsHub()
    }

    /** Touche une ligne par son action sémantique : un contenu chargé au-dessus après le défilement ne la déplace pas sous le doigt. */
    private fun row(label: String, sub: Boolean = false) {
        // With sub true, the label matches as a substring. The privacy-mode row is found this way.
        compose.onAllNodesWithText(label, substring = sub).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Waits up to 30 s until no node contains the text, ignoring case.
     */
    private fun gone(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, ignoreCase = true).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun hub_opensEveryAdminScreen_andComesBack() {
        openSettings()
        // Each pair is a hub row label and a text expected on its screen. Some expected texts
        // equal the label, but gone("Maintenance") runs first, so the match comes from the
        // destination, not from the hub.
        listOf(
            "Gestion des SIM" to "SIM 1",
            "Profils réseau" to "Bénin",
            "Flux USSD" to "Flux USSD",
            "Organisations" to "Code : RAW",
            "Utilisateurs" to "Awa Koné",
            "Synchronisation du runtime" to "Runtime Gateway",
            "Gestion des Stations" to "Station Cotonou",
            "Sauvegarde & Restauration" to "Sauvegarde chiffrée",
            "Traces de diagnostic" to "Traces de diagnostic",
            "Débogage USSD" to "Session : aucune",
        ).forEach { (label, expected) ->
            row(label)
            gone("Maintenance")
            waitText(expected)
            compose.onAllNodesWithContentDescription("Retour").onFirst().performClick()
            // Every iteration must start from the hub again, so the loop waits for it before
            // opening the next row.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Maintenance", ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun simManagement_linksASlotByHand_thenByCarrierName() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants READ_PHONE_STATE and sets two active subscriptions: slot 0 is MTN, slot 1 is
        // Celtiis, both "bj". This gives the SIM screen two cards to list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("MTN").setCountryIso("bj").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Celtiis").setCountryIso("bj").buildSubscriptionInfo(),
        )
        openSettings()
        row("Gestion des SIM")
        gone("Maintenance")
        waitText("Celtiis")
        // Reads the stored links each time as a map from slot to profile id.
        fun linked() = runBlocking { container.simNetworkAssociationRepository.getAll().first() }
            .associate { it.simSlot to it.networkProfileId }
        // Profile ids by name, used to express the expected links.
        val byName = runBlocking { container.networkProfileRepository.getAll().first() }.associate { it.name to it.id }

        // À la main : la SIM 2 (Celtiis) est liée au profil Moov.
        compose.onAllNodesWithText("Choisir un profil")[1].performSemanticsAction(SemanticsActions.OnClick)
        click("Moov Bénin")
        compose.waitUntil(10_000) { linked()[SimSlot.SIM_2] == byName["Moov Bénin"] }
        waitText("Profil : Moov Bénin")

        // Par l'opérateur : seule la SIM 1, encore libre, est liée au profil MTN ; la SIM 2 garde son lien.
        compose.onNodeWithContentDescription("Détecter").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Profil : MTN Bénin")
        // Full map equality also proves that no other slot was linked.
        assertEquals(mapOf(SimSlot.SIM_1 to byName["MTN Bénin"], SimSlot.SIM_2 to byName["Moov Bénin"]), linked())
    }

    @Test
    fun deviceToggles_persist_andStatusesAreShown() {
        openSettings()
        // Waits for the PIN and biometric status rows to appear on the hub.
        waitText("PIN MoMo")
        waitText("Biométrie")
        text("Automatisation USSD").assertExists()
        waitText("Désactivée")
        row("Mode silencieux")
        // Polls the pref rather than the switch, so the click must have been persisted.
        compose.waitUntil(5_000) { container.silentModePrefs.isSilentModeEnabled() }
        waitText("Superposition non autorisée")
        row("Afficher les détails de débogage")
        compose.waitUntil(5_000) { container.silentModePrefs.isDebugDetailsEnabled() }
        // The privacy row is matched by substring.
        row("Mode confidentialité", sub = true)
        // isEnabled is read through its current value.
        compose.waitUntil(5_000) { container.privacyModePrefs.isEnabled.value }
    }

    @Test
    fun maintenance_refreshSyncAndWipeAfterConfirmation() {
        runBlocking {
            // One stored transaction gives the wipe something to remove, which the final emptiness
            // check depends on.
            container.transactionRepository.insert(
                Transaction(country = Country.BENIN, operator = Operator.MTN, transactionType = TransactionType.CASH_IN, amount = 700.0),
            )
        }
        openSettings()
        row("Actualiser les profils de contacts")
        waitText("mis à jour")
        row("Synchroniser les SMS maintenant")
        waitText("Synchronisation :")
        row("Effacer l'historique des transactions")
        // The prompt is posted through the main looper, so each poll idles it for 50 ms before
        // checking whether Robolectric holds a current prompt.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ShadowBiometricPrompt.getCurrentPrompt() != null
        }
        // The wipe proceeds only after this successful authentication.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Keeps idling the main looper so the wipe and its confirmation message can complete.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithText("Historique des transactions effacé.").fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(runBlocking { container.transactionRepository.getAll().first() }.isEmpty())
    }

    @Test
    fun ussdConfig_roundTripsThroughJson_andMalformedFilesReportAReadError() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Onboarding without UI, only to get network profiles into the database.
        onboardAgent()
        val profiles = container.networkProfileRepository.getAll().first()
        val profile = profiles.first()
        // A two-step CASH_IN flow and a SIM_1 link give the export a flow and an association to
        // carry.
        container.ussdFlowConfigRepository.save(
            UssdFlowConfig(profile.id, TransactionType.CASH_IN, listOf(UssdFlowStep.Dial("*880#"), UssdFlowStep.SendMenuInput("1"))),
        )
        container.simNetworkAssociationRepository.save(SimNetworkAssociation(SimSlot.SIM_1, profile.id, 1L))
        val json = UssdConfigJsonCodec.export(
            container.networkProfileRepository, container.ussdFlowConfigRepository, container.simNetworkAssociationRepository,
        )
        assertTrue(json.contains("*880#"))
        // Deleting the flow makes the import below the only way it can come back.
        container.ussdFlowConfigRepository.delete(profile.id, TransactionType.CASH_IN)

        // Réimport sur la même base : les profils existent déjà (ignorés), flux et lien SIM sont réécrits.
        val result = UssdConfigJsonCodec.import(
            json, container.networkProfileRepository, container.ussdFlowConfigRepository, container.simNetworkAssociationRepository,
        )
        // Every existing profile is reported as skipped by name, in repository order, and none is
        // added.
        assertEquals(0, result.profilesImported)
        assertEquals(profiles.map { it.name }, result.profilesSkipped)
        assertEquals(1 to 1, result.flowsImported to result.simAssociationsImported)
        assertEquals(profiles.size, container.networkProfileRepository.getAll().first().size)
        // The reimported steps must match in content and order.
        assertEquals(
            listOf(UssdFlowStep.Dial("*880#"), UssdFlowStep.SendMenuInput("1")),
            container.ussdFlowConfigRepository.get(profile.id, TransactionType.CASH_IN)?.steps,
        )

        // status receives the message that onConfigUriPicked reports.
        val status = mutableStateOf("")
        val file = File(context.cacheDir, "ussd.json")
        // The file declares a new profile (id 9) plus a flow with an unrecognised step type
        // "Inconnue", which makes the file unreadable as a whole.
        file.writeText("""{"networkProfiles":[{"id":9,"name":"Orange Faso Pro","country":"BURKINA_FASO","operatorLabel":"Orange"}],
            "ussdFlows":[{"networkProfileId":9,"transactionType":"CASH_IN","steps":[{"type":"Inconnue"}]}]}""")
        // Dispatchers.Unconfined starts the launched work at once on the calling thread, up to its
        // first suspension.
        onConfigUriPicked(
            CoroutineScope(Dispatchers.Unconfined), container.networkProfileRepository, container.ussdFlowConfigRepository,
            container.simNetworkAssociationRepository, context, status, Uri.fromFile(file),
        )
        compose.waitUntil(5_000) { status.value == "Impossible de lire le fichier" }
        // The read error leaves the profile table without the profile that the file declared.
        assertTrue(container.networkProfileRepository.getAll().first().none { it.name == "Orange Faso Pro" })
    }

    @Test
    fun networkProfiles_addEditSetDefaultAndThreshold() {
        openSettings()
        row("Profils réseau")
        compose.onNodeWithContentDescription("Ajouter un profil").performClick()
        waitText("Nouveau profil réseau")
        // Only name and operator are typed in.
        compose.onNodeWithText("Nom").performTextInput("Moov Pro")
        compose.onNodeWithText("Opérateur").performTextInput("Moov")
        click("Enregistrer")
        compose.waitUntil(10_000) { runBlocking { container.networkProfileRepository.getAll().first() }.any { it.name == "Moov Pro" } }
        var added = runBlocking { container.networkProfileRepository.getAll().first() }.single { it.name == "Moov Pro" }
        // The country was not chosen on screen, so the new profile gets BENIN.
        assertEquals(Country.BENIN, added.country)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Moov Pro"))
        click("Moov Pro")
        waitText("Modifier le profil")
        compose.onNodeWithText("Nom").performTextReplacement("Moov Agence")
        click("Enregistrer")
        compose.waitUntil(10_000) { runBlocking { container.networkProfileRepository.getAll().first() }.any { it.id == added.id && it.name == "Moov Agence" } }
        // The id stays the same, so the local copy is renamed to match the stored profile for
        // later prefs lookups.
        added = added.copy(name = "Moov Agence")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Moov Agence"))
        // hasParent ties the "Définir par défaut" button to the "Moov Agence" row.
        compose.onNode(hasContentDescription("Définir par défaut") and hasParent(hasText("Moov Agence"))).performClick()
        // Setting a default is stored as the last used profile id.
        compose.waitUntil(5_000) { container.networkProfilePrefs.lastUsedProfileId == added.id }
        compose.onNode(hasContentDescription("Seuils d'alerte") and hasParent(hasText("Moov Agence"))).performClick()
        waitText("Seuils d'alerte — Moov Agence")
        // The first "Dépôt" field is the CASH_IN threshold. It is cleared, then given 750.35.
        compose.onAllNodesWithText("Dépôt").onFirst().performTextClearance()
        compose.onAllNodesWithText("Dépôt").onFirst().performTextInput("750.35")
        click("Enregistrer")
        compose.waitUntil(5_000) { container.transactionSafetyPrefs.getThreshold(added, TransactionType.CASH_IN) == 750.35 }
        compose.onNode(hasContentDescription("Seuils d'alerte") and hasParent(hasText("Moov Agence"))).performClick()
        // Reopening the dialog must show the saved value.
        waitText("750.35")
        compose.onAllNodesWithText("Dépôt").onFirst().performTextReplacement("1.500.000")
        // With "1.500.000" typed in, the save button is disabled.
        compose.onNodeWithText("Enregistrer").assertIsNotEnabled()
    }
}
