package com.galriren.momoassistant.presentation

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.MainActivity
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.usecase.OnboardingResult
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import com.galriren.momoassistant.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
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

    /** Appareil déjà configuré : organisation, station, agent propriétaire, code d'accès [pin]. */
    protected fun onboardAgent(pin: String = "2468"): OnboardingResult = runBlocking {
        val result = container.completeOnboardingUseCase(
            orgName = "Réseau Awa",
            orgCode = "RAW",
            stationName = "Station Cotonou",
            agentName = "Awa Koné",
            primaryCountry = Country.BENIN,
            secondaryCountry = null,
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
