/*
 * Drives the admin screens reached from settings, and a few screens mounted on their own, through
 * Compose under Robolectric. Each action is checked against the container's repositories or prefs,
 * not only against the rendered text. Most tests go through openSettings: they onboard an agent
 * with PIN "2468", log in, open the hub and optionally open one row with openRow. openRow treats
 * the disappearance of any "Maintenance" text as the sign that the hub was left. Screens outside
 * settings are mounted by show, which replaces the launched activity's content and skips
 * navigation.
 */
package com.galriren.momoassistant.presentation.settings

import android.content.Intent
import android.os.Process
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.ussd.UssdDebugStep
import com.galriren.momoassistant.data.local.entity.DiagnosticTraceEntity
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.security.AgentPermission
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.presentation.AppUiTest
import com.galriren.momoassistant.presentation.about.AboutScreen
import com.galriren.momoassistant.domain.usecase.OnboardingResult
import com.galriren.momoassistant.presentation.security.devicetrust.DeviceTrustDetailScreen
import com.galriren.momoassistant.presentation.security.devicetrust.DeviceTrustDetailViewModel
import com.galriren.momoassistant.stubs.HustlerPayStandInServer
import com.galriren.momoassistant.tools.navigation.AgentToolsScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** Écrans d'administration ouverts depuis les paramètres, et écrans hors paramètres sous leur propre contenu. */
@RunWith(RobolectricTestRunner::class)
class AdminScreensTest : AppUiTest() {

    /**
     * Returns the onboarding result so a test can reach the onboarded user, as agentAudit does
     * with `.user`. With a null row the test stays on the hub and opens a row itself later.
     */
    private fun openSettings(row: String? = null): OnboardingResult {
        val onboarded = onboardAgent(pin = "2468")
        logIn()
        openSettingsHub()
        if (row != null) openRow(row)
        return onboarded
    }

    /** Touche la ligne par son action sémantique : un contenu chargé au-dessus après le défilement ne la déplace pas sous le doigt. */
    private fun openRow(row: String) {
        // onFirst takes the first node carrying the label. A plain onNodeWithText would fail as
        // soon as the label matches more than one node.
        compose.onAllNodesWithText(row).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Waits up to 30 s until no node contains "Maintenance", in any case. A destination screen
        // that itself shows that word would make this wait time out.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Maintenance", ignoreCase = true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Sets the given composable directly on the launched activity, so the screen is tested without
     * onboarding, login or navigation.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) {
        launch().onActivity { it.setContent { content() } }
    }

    /**
     * onNode needs exactly one scrollable node on screen. performScrollToNode fails if no child
     * matches, so a call to listTo also asserts that the text exists.
     */
    private fun listTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun ussdFlows_editSaveAndReset() {
        openSettings("Flux USSD")
        // Takes the first profile of the repository's first emission. The saved-config checks
        // below read CASH_IN under this id, so they assume the flow opened on screen belongs to
        // this profile.
        val profile = runBlocking { container.networkProfileRepository.getAll().first().first() }
        // Opens the deposit flow, which the later repository reads check as
        // TransactionType.CASH_IN.
        compose.onAllNodesWithText("Dépôt").onFirst().performClick()
        waitText("Flux du catalogue")
        // Waits for the first numbered step, so the catalogue steps are rendered before a field is
        // edited.
        waitText("1. ")
        listTo("Code USSD")
        compose.onAllNodesWithText("Code USSD").onFirst().performTextReplacement("*155#")
        listTo("Enregistrer")
        click("Enregistrer")
        // Polls storage until the first Dial step of the saved CASH_IN config carries "*155#". The
        // null-safe chain makes a missing config count as not saved yet rather than as an error.
        compose.waitUntil(10_000) {
            runBlocking { container.ussdFlowConfigRepository.get(profile.id, TransactionType.CASH_IN) }
                ?.steps?.filterIsInstance<UssdFlowStep.Dial>()?.firstOrNull()?.ussdCode == "*155#"
        }
        // Scrolling to this label shows that the screen now marks the flow as customised after
        // saving.
        listTo("Flux personnalisé")
        listTo("Réinitialiser")
        click("Réinitialiser")
        // A reset must remove the stored config entirely: get returns null, not the catalogue
        // steps.
        compose.waitUntil(10_000) {
            runBlocking { container.ussdFlowConfigRepository.get(profile.id, TransactionType.CASH_IN) } == null
        }
        listTo("Flux du catalogue rétabli")
    }

    @Test
    fun stations_addRenameAndDelete() {
        openSettings("Gestion des Stations")
        // Waits for the station list to load before the add dialog is used.
        waitText("Station Cotonou")
        compose.onNodeWithContentDescription("Ajouter une station").performClick()
        compose.onNodeWithText("Nom").performTextInput("Station Porto-Novo")
        click("Enregistrer")
        waitText("Station Porto-Novo")
        // The `!!` fails the test if no active device owner exists. Its organization scopes the
        // station lookups below.
        val orgId = runBlocking { container.deviceOwnerRepository.getActiveOnce()!!.organizationId }
        // Reads the repository on every call, so each waitUntil below polls the stored names
        // rather than a snapshot.
        fun names() = runBlocking { container.stationRepository.getStationsForOrganization(orgId) }.map { it.name }
        compose.waitUntil(5_000) { "Station Porto-Novo" in names() }
        // Matches the icon with this description whose sibling shows the station name. With
        // several rows, only that station's button is pressed.
        fun action(description: String, station: String) =
            compose.onNode(hasContentDescription(description) and hasAnySibling(hasText(station))).performSemanticsAction(SemanticsActions.OnClick)
        action("Renommer", "Station Porto-Novo")
        compose.onNodeWithText("Nom").performTextReplacement("Station Parakou")
        click("Enregistrer")
        // The list is sorted before comparing, so the check ignores storage order. A rename must
        // leave exactly these two stations, with no copy of the old name.
        compose.waitUntil(5_000) { names().sorted() == listOf("Station Cotonou", "Station Parakou") }
        waitText("Station Parakou")
        action("Supprimer", "Station Parakou")
        // No confirmation step is expected: the delete icon alone must leave only the original
        // station.
        compose.waitUntil(5_000) { names() == listOf("Station Cotonou") }
    }

    @Test
    fun users_addTestAgent_thenGrantAPermission() {
        openSettings("Utilisateurs")
        waitText("Awa Koné")
        compose.onNodeWithContentDescription("Ajouter un agent de test").performClick()
        // Opens the newly added agent's row, which leads to its permission screen.
        click("Agent test 2")
        waitText("Permissions de l'Agent")
        // single fails if zero or several users carry this name, so adding the agent must create
        // exactly one.
        val agent = runBlocking { container.userRepository.getAll().first().single { it.displayName == "Agent test 2" } }
        // Snapshot taken before the toggle so the check works whichever state the permission
        // started in.
        val before = runBlocking { container.agentPermissionRepository.get(agent.id) }
        listTo("Gérer les agents")
        // Selects the switch whose sibling is the "Gérer les agents" label, not some other toggle
        // on the screen.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Gérer les agents"))).performClick()
        // Passes once membership of CAN_MANAGE_AGENTS differs from the snapshot, whether the
        // switch granted or revoked it.
        compose.waitUntil(10_000) {
            val now = runBlocking { container.agentPermissionRepository.get(agent.id) }
            (AgentPermission.CAN_MANAGE_AGENTS in now) != (AgentPermission.CAN_MANAGE_AGENTS in before)
        }
    }

    @Test
    fun agentAudit_showsActivityPerAgent() {
        // No row is opened yet, so the transactions are stored before the audit screen first loads
        // them.
        val agent = openSettings().user
        runBlocking {
            // One SUCCESS and one FAILED cash-out of 2500 for this agent. The expected counts are
            // then 0 pending, 1 success, 1 failed, 0 cancelled. The successful volume is 2500
            // because the failed one is left out.
            listOf(TransactionStatus.SUCCESS, TransactionStatus.FAILED).forEach {
                container.transactionRepository.insert(
                    Transaction(country = Country.BENIN, operator = Operator.MTN, transactionType = TransactionType.CASH_OUT,
                        amount = 2500.0, status = it, userId = agent.id),
                )
            }
        }
        openRow("Audit des agents")
        waitText("Awa Koné")
        text("Réseau Awa").assertExists()
        text("En attente : 0 · Réussie : 1 · Échouée : 1 · Annulée : 0").assertExists()
        // The expected text uses the same "%,.0f" pattern in the test's default locale, so the
        // grouping separator matches whatever the screen produces under that locale.
        text("Volume réussi : ${"%,.0f".format(2500.0)}").assertExists()
    }

    @Test
    fun diagnosticsScreens_showUssdTraceAndCheckpoints() {
        // The USSD trace is reset to session "S-42" and given one step before the screen opens, so
        // the debug screen shows them on first load.
        container.ussdDebugTrace.reset("S-42")
        container.ussdDebugTrace.recordStep(UssdDebugStep("Composer le code", sentValue = "*880#"))
        runBlocking {
            // A diagnostic row is written straight through the DAO. The screen is expected to
            // render it as "checkpoint · source" and "outcome · duration ms".
            container.diagnosticTraceDaoInstance.insert(
                DiagnosticTraceEntity(timestamp = System.currentTimeMillis(), checkpoint = "CHK-06", source = "JOB_ASSIGNED",
                    outcome = "RECEIVED", traceId = "T1", jobId = "J1", sessionId = null, durationMs = 12, extra = null),
            )
        }
        openSettings("Débogage USSD")
        waitText("Session : S-42")
        waitText("Envoyé : *880#")
        // The first "Retour" node is used, so a screen with several back descriptions still
        // resolves to one node.
        compose.onAllNodesWithContentDescription("Retour").onFirst().performClick()
        // Waits for the hub to come back before the next row is opened through it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Maintenance", ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
        openRow("Traces de diagnostic")
        waitText("CHK-06 · JOB_ASSIGNED")
        waitText("RECEIVED · 12 ms")
    }

    @Test
    fun runtimeConsole_registersBeatsAndRunsAJobAgainstTheStandInServer_andShowsDiagnostics() {
        // The server lives only for this test and is shut down in finally, even when an assertion
        // fails.
        val server = HustlerPayStandInServer()
        server.start()
        try {
            server.addAccount("agent@momo.test", "motdepasse")
            openSettings("Synchronisation du runtime")
            waitText("Runtime Gateway")
            compose.onNodeWithText("URL du serveur").performTextInput(server.baseUrl)
            compose.onNodeWithText("E-mail").performTextInput("agent@momo.test")
            compose.onNodeWithText("Mot de passe").performTextInput("motdepasse")
            compose.onNodeWithText("Connecter / Enregistrer").performScrollTo().performClick()
            // Stops waiting on either outcome, so a failed registration ends the wait early
            // instead of running the full 30 s.
            compose.waitUntil(30_000) {
                compose.onAllNodesWithText("Runtime enregistré", substring = true).fetchSemanticsNodes().isNotEmpty() ||
                    compose.onAllNodesWithText("Échec", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // On failure, the assertion message carries the runtime diagnostics entries.
            text("Runtime enregistré").assertExists(container.runtimeDiagnostics.entries.value.toString())
            // The runtime id is written by a successful registration. It keys the server-side
            // records checked below.
            val runtimeId = container.runtimeDevicePrefs.getRuntimeId()!!
            // Clicks through the semantic action after scrolling, then waits for the confirmation
            // message that the action completed.
            fun button(label: String, message: String) {
                compose.onNodeWithText(label).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
                waitText(message)
            }
            button("Heartbeat", "Heartbeat envoyé")
            // The manual heartbeat must reach the server exactly once.
            assertEquals(1, server.runtimes.getValue(runtimeId).heartbeats.size)
            // Socket coupé après les relevés de la connexion : le job n'arrive que par le relevé manuel.
            compose.waitUntil(10_000) { server.jobFetches.get() >= 3 }
            // With the socket closed, the job added next is not pushed; the manual fetch is the
            // only way it arrives.
            container.runtimeWebSocketClient.disconnect()
            // Provider code "INCONNU" leads to the UNKNOWN_PROVIDER_CODE result asserted below.
            val jobId = server.addJob(runtimeId, org.json.JSONObject().put("type", "CASH_IN").put("transactionId", "tx-9")
                .put("providerCode", "INCONNU").put("amount", 1000).put("phoneNumber", "0197000001"))
            button("Relever les jobs", "1 job(s) reçu(s)")
            button("Exécuter le job suivant", "Job exécuté")
            assertEquals("UNKNOWN_PROVIDER_CODE", server.jobs.getValue(jobId).result!!.getString("failureCode"))
            // The diagnostics list must contain an entry mentioning "connexion".
            // performScrollToNode fails if none exists.
            compose.onNodeWithContentDescription("Diagnostics").performClick()
            waitText("Diagnostics runtime")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("connexion", substring = true))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun deviceTrustDetail_showsReportAndReevaluates() {
        // The view model is built straight from the container's trust service, outside navigation
        // and dependency wiring.
        val viewModel = DeviceTrustDetailViewModel(container.deviceTrustService)
        show { DeviceTrustDetailScreen(viewModel, onNavigateUp = {}) }
        waitText("Score :", 30_000)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Détecteurs", ignoreCase = true))
        // After the refresh, the test waits again for a score line to be displayed.
        compose.onNodeWithContentDescription("Rafraîchir").performClick()
        waitText("Score :", 30_000)
    }

    @Test
    fun agentTools_storeResultAndPreFillATransaction() {
        // Captures the transaction type and amount that the screen hands to its pick callback.
        var picked: Pair<String, Double?>? = null
        show { AgentToolsScreen(container.toolHistoryRepository, { type, output -> picked = type to output.amount }, {}) }
        // Input "5000+2500" is summed: 5000 + 2500 = 7500. That total is shown, handed to the
        // callback and stored in history.
        compose.onNodeWithText("Montants séparés par + (ex. 5000+2500)").performTextInput("5000+2500")
        click("Calculer")
        waitText("Total de montants : 7500")
        click("Utiliser")
        // Choosing "Dépôt" passes type "CASH_IN" together with the computed amount.
        click("Dépôt")
        assertEquals("CASH_IN" to 7500.0, picked)
        // single also checks that exactly one history entry was stored.
        assertEquals(7500.0, runBlocking { container.toolHistoryRepository.getAll().first() }.single().amount)
    }

    @Test
    fun about_sharesTheDiagnosticsZipThroughTheFileProvider() {
        show { AboutScreen(onBack = {}, onOpenDeviceHealth = {}) }
        click("Envoyer un rapport de diagnostic")
        val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns from Robolectric's queue, so the value
        // is kept in chooser as soon as one appears.
        compose.waitUntil(10_000) {
            chooser = shadowOf(app).nextStartedActivity
            chooser != null
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val stream = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals("${app.packageName}.fileprovider", stream.authority)
    }

    @Test
    fun backup_createValidateRestore_thenRestartsTheApp() {
        openSettings("Sauvegarde & Restauration")
        fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
        // The backup password is reused for decryption, so manifest validation can succeed and
        // lead to the restore confirmation.
        compose.onNodeWithText("Mot de passe administrateur").performTextInput("admin-2024")
        tap("Créer la sauvegarde")
        waitText("Sauvegarde réussie", 30_000)
        compose.onNodeWithText("Mot de passe de déchiffrement").performScrollTo().performTextInput("admin-2024")
        tap("Valider Manifeste")
        waitText("Confirmer la restauration", 30_000)
        click("Consent & Redémarrer")
        waitText("Restauration réussie", 30_000)
        // Robolectric records a process kill, which is checked for the current pid.
        compose.waitUntil(30_000) { ShadowProcess.wasKilled(Process.myPid()) }
        val app = ApplicationProvider.getApplicationContext<TgaMomoApplication>()
        // The sequence drains the started-activity queue until null, so last() is the newest
        // start, the relaunch. It throws if no activity was started.
        val restart = generateSequence { shadowOf(app).nextStartedActivity }.last()
        // Only the CLEAR_TASK bit is checked; other flags on the relaunch intent may vary.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
