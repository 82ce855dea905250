/*
 * Drives the whole app under Robolectric through Compose semantics to check where launch leads. A
 * fresh install reaches the welcome screen, a saved onboarding step is resumed, and the full
 * device onboarding ends on the dashboard with an active owner and the READY step stored. An
 * onboarded device keeps the dashboard behind its access code. Each test seeds state through the
 * shared container before launch(), so the launch routing reads it. The tall w411dp-h2000dp screen
 * keeps the long forms laid out.
 */
package com.galriren.momoassistant.presentation

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.presentation.devicelogin.DeviceLoginStep
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Routage au lancement, onboarding de l'appareil et connexion par code d'accès. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LaunchAndLoginTest : AppUiTest() {

    /**
     * Scrolls the field labelled label into view before typing, so fields lower on the scrolling
     * form can take input. performTextInput inserts at the cursor and does not clear what is
     * already there.
     */
    private fun type(label: String, value: String) =
        compose.onNodeWithText(label).performScrollTo().performTextInput(value)

    @Test
    fun freshInstall_splashHandsOffToWelcome() {
        // Nothing is seeded here, so the splash must hand off to the welcome text.
        launch()
        waitText("Bienvenue sur MoMo Assistant")
    }

    @Test
    fun savedOnboardingStep_isResumedAfterSplash() {
        // Storing the step before launch() makes the splash route to the permissions guide instead
        // of the welcome screen a fresh install shows.
        container.onboardingPrefs.saveOnboardingStep(DeviceLoginStep.PERMISSIONS_GUIDE)
        launch()
        waitText("Ouvrir les paramètres d'accessibilité")
    }

    @Test
    fun deviceOnboarding_walksEveryStepToDashboard() {
        // READ_PHONE_STATE is granted through the Robolectric shadow before launch, so the flow
        // already holds it when it reaches SIM detection.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.READ_PHONE_STATE)
        launch()
        click("Créer une organisation")
        type("Nom de l'organisation", "Réseau Koffi")
        type("Code de l'organisation", "rko")
        type("Nom de la station", "Station Lomé")
        type("Nom de l'agent", "Koffi Agbo")
        // The Continuer button sits below the four fields of this form, so it is brought into view
        // before the click.
        compose.onNodeWithText("Continuer").performScrollTo()
        click("Continuer")
        waitText("Ouvrir les paramètres d'accessibilité")
        click("Continuer")
        click("Autoriser")
        waitText("Détection des SIM")
        click("Continuer")
        waitText("Confirmer le code")
        // The same four-digit code goes into both fields before Valider.
        type("Code d'accès", "1357")
        type("Confirmer le code", "1357")
        click("Valider")
        click("Terminer")
        click("Commencer")
        waitText("Bonjour, Koffi !")
        // The suspend repository and prefs are read after the UI has reached the dashboard. An
        // active device owner must exist and the stored onboarding step must be READY.
        runBlocking {
            assertNotNull(container.deviceOwnerRepository.getActiveOnce())
            assertEquals(DeviceLoginStep.READY, container.onboardingPrefs.getOnboardingStep())
        }
    }

    @Test
    fun onboardedDevice_asksAccessPin_thenOpensDashboard() {
        // onboardAgent seeds an agent greeted as Awa Koné on the login screen, with 2468 as the
        // access code.
        onboardAgent(pin = "2468")
        launch()
        waitText("Bonjour Awa Koné")
        // A wrong four-digit code comes first and must show the error. The right code then opens
        // the dashboard greeting.
        type("Code d'accès", "1111")
        click("Valider")
        waitText("Code d'accès incorrect.")
        type("Code d'accès", "2468")
        click("Valider")
        waitText("Bonjour, Awa !")
        waitText("Aujourd'hui")
    }

    @Test
    fun accessPin_tooShort_isRefusedOnScreen() {
        onboardAgent(pin = "2468")
        launch()
        waitText("Bonjour Awa Koné")
        // Two digits fall below the four-digit minimum, so the message expected is about length,
        // not a wrong code.
        type("Code d'accès", "12")
        click("Valider")
        waitText("au moins 4 chiffres")
    }
}
