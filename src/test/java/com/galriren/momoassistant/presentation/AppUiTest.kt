package com.galriren.momoassistant.presentation

import android.Manifest
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.MainActivity
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.usecase.OnboardingResult
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import com.galriren.momoassistant.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.util.concurrent.atomic.AtomicBoolean

/** Base des tests d'écran : l'application réelle (AppContainer) lancée par MainActivity. */
abstract class AppUiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var snapshotApplier: ObserverHandle? = null

    /**
     * Compose applique les écritures d'état faites hors composition (collectAsState, ViewModel) par un
     * GlobalSnapshotManager unique par JVM, qui passe par AndroidUiDispatcher.Main. Quand Robolectric vide
     * la file du looper principal entre deux tests alors qu'un passage y était posté, ce répartiteur reste
     * « programmé » pour toujours : plus aucune écriture n'est appliquée, la règle Compose ne devient jamais
     * inactive (AppNotIdleException) ou ne voit pas le changement. Chaque test applique donc lui-même ces
     * écritures sur le looper principal.
     */
    @Before
    fun applySnapshotWritesOnMainLooper() {
        val main = Handler(Looper.getMainLooper())
        val posted = AtomicBoolean(false)
        snapshotApplier = Snapshot.registerGlobalWriteObserver {
            if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
        }
    }

    @After
    fun stopApplyingSnapshotWrites() {
        snapshotApplier?.dispose()
    }

    protected val container: AppContainer
        get() = ApplicationProvider.getApplicationContext<TgaMomoApplication>().container

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    protected fun waitText(text: String, timeoutMs: Long = 15_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun text(text: String): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text, substring = true).onFirst()

    /** Touche par l'action sémantique : indépendant de la position (clavier, défilement). */
    protected fun click(text: String) {
        waitText(text)
        text(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Lance l'app, saisit le code d'accès [pin] et attend le salut du tableau de bord. */
    protected fun logIn(pin: String = "2468"): ActivityScenario<MainActivity> {
        val scenario = launch()
        waitText("Bonjour Awa Koné")
        compose.onNodeWithText("Code d'accès").performTextInput(pin)
        click("Valider")
        // Le tableau de bord s'ouvre parfois défilé vers le bas sous Robolectric : on remonte jusqu'au salut.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Bonjour, Awa !").fetchSemanticsNodes().isNotEmpty() ||
                runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Bonjour, Awa !")) }.isSuccess
        }
        return scenario
    }

    /** Depuis le tableau de bord, ouvre les paramètres. */
    protected fun openSettingsHub() {
        compose.onNodeWithContentDescription("Paramètres", useUnmergedTree = true).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Maintenance", ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** SIM 1 détectée (abonnement 1) et liée au profil MTN Bénin, avec un solde lu de [balance] s'il est donné. */
    protected fun mtnOnSim1(balance: Double?): NetworkProfile = runBlocking {
        onboardAgent(pin = "2468")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("MTN").setCountryIso("bj").buildSubscriptionInfo()),
        )
        val mtn = container.networkProfileRepository.getAll().first().first { it.country == Country.BENIN && it.matchedOperator() == Operator.MTN }
        container.simNetworkAssociationRepository.save(SimNetworkAssociation(SimSlot.SIM_1, mtn.id, 0L))
        balance?.let { container.balanceEngine.recordManualCheck(it, "SIM1-1", 1, System.currentTimeMillis()) }
        mtn
    }

    /** Appareil déjà configuré : organisation, station, agent propriétaire, code d'accès [pin]. */
    protected fun onboardAgent(pin: String = "2468", secondaryCountry: Country? = null): OnboardingResult = runBlocking {
        val result = container.completeOnboardingUseCase(
            orgName = "Réseau Awa",
            orgCode = "RAW",
            stationName = "Station Cotonou",
            agentName = "Awa Koné",
            primaryCountry = Country.BENIN,
            secondaryCountry = secondaryCountry,
        )
        container.assignDeviceOwnerUseCase(result.organization.id, result.user.id)
        container.configureAgentAccessPinUseCase(null, result.user.id, pin.toCharArray())
        container.onboardingPrefs.saveOnboardingStep(DeviceLoginStep.READY)
        result
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun installKeystore() = AndroidKeyStoreStub.install()
    }
}
