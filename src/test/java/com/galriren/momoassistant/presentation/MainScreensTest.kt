/*
 * Exercises screens that depend on extra device state: dashboard statistics and trust score,
 * remote re-access, storing the Mobile Money PIN behind a biometric prompt, form warnings,
 * narrow-screen layout, and contact editing and sorting. Each test seeds the shared container and
 * opens the dashboard through openDashboard, which also returns the activity for helpers that need
 * it. It then drives Compose through semantics actions. approveBiometricPrompt reaches into the
 * androidx biometric fragment and the Robolectric shadow by reflection to finish authentication
 * with the cipher the app supplied. type and gone match by substring, so labels carrying extra
 * text are still found.
 */
package com.galriren.momoassistant.presentation

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt

/** Tableau de bord, réauthentification, PIN Mobile Money, alertes du formulaire, édition et tri des contacts. */
@RunWith(RobolectricTestRunner::class)
class MainScreensTest : AppUiTest() {

    /**
     * Matches the label by substring, since labels such as the PIN field carry more text after
     * "PIN (". Clearing first stops successive entries from joining together.
     */
    private fun type(label: String, value: String) {
        compose.onNodeWithText(label, substring = true).performTextClearance()
        compose.onNodeWithText(label, substring = true).performTextInput(value)
    }

    /**
     * Sends OnClick straight to the node, with no touch input involved.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Waits up to 15 s until no node contains text as a substring; waitUntil throws if the text is
     * still there.
     */
    private fun gone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /** Le libellé [text] tient sur une ligne (mesure réelle du texte, mode graphique NATIVE). */
    private fun assertOnOneLine(text: String) {
        // GetTextLayoutResult fills the list with the measured layout, and exactly one layout with
        // lineCount 1 is expected. The unmerged tree is searched so that the text node itself is
        // reached, not a merged parent.
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst().fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals("lignes de « $text »", 1, layouts.single().lineCount)
    }

    /**
     * With onboard false a test seeds its own device first, for example through mtnOnSim1 or
     * onboardAgent with other arguments. The activity is captured through onActivity on the value
     * logIn returns, for the biometric helper.
     */
    private fun openDashboard(onboard: Boolean = true): FragmentActivity {
        if (onboard) onboardAgent(pin = "2468")
        lateinit var activity: FragmentActivity
        logIn().onActivity { activity = it }
        return activity
    }

    /**
     * Opens the settings hub, scrolls to the row and taps it, then waits for "Maintenance" to
     * disappear as the sign that the hub has given way to the row's screen.
     */
    private fun openSettingsRow(label: String) {
        openSettingsHub()
        compose.onNodeWithText(label).performScrollTo()
        tap(label)
        gone("Maintenance")
    }

    /** Approuve l'invite biométrique ouverte ; l'ombre Robolectric ne rend pas le chiffreur confié, on le rend ici. */
    private fun approveBiometricPrompt(activity: FragmentActivity) {
        // Idles the main looper in 50 ms steps inside the wait, so posted work can run, until the
        // shadow reports a current prompt.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ShadowBiometricPrompt.getCurrentPrompt() != null
        }
        // Finds the androidx BiometricFragment by class name and reads the CryptoObject held by
        // its view model, which carries the cipher the app asked to unlock.
        val fragment = activity.supportFragmentManager.fragments.first { it.javaClass.name == "androidx.biometric.BiometricFragment" }
        val crypto = ReflectionHelpers.callInstanceMethod<androidx.biometric.BiometricPrompt.CryptoObject?>(
            ReflectionHelpers.getField<Any>(fragment, "mViewModel"), "getCryptoObject",
        )
        // Takes the pending session from the shadow and clears the static field. It then calls the
        // stored framework callback with a success result built by reflection around the same
        // cipher, passing 0 as the int argument.
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt::class.java, "currentAuthenticateSession", null)
        ReflectionHelpers.getField<FrameworkPrompt.AuthenticationCallback>(session, "callback").onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(
                FrameworkPrompt.AuthenticationResult::class.java,
                ClassParameter.from(FrameworkPrompt.CryptoObject::class.java, FrameworkPrompt.CryptoObject(crypto!!.cipher!!)),
                ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ),
        )
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun dashboard_totalsWalletRecentReadinessTrust_migration_andPrivacyModeAppWide() {
        // Seeds one SIM on MTN Bénin with balance 3000, plus a successful 5000 cash-in and a
        // failed 2000 cash-out. The dashboard must then show 2 transactions, a volume of 5000 (the
        // failed 2000 is not counted) and one success and one failure.
        mtnOnSim1(balance = 3000.0)
        runBlocking {
            listOf(Triple(TransactionType.CASH_IN, TransactionStatus.SUCCESS, 5000.0), Triple(TransactionType.CASH_OUT, TransactionStatus.FAILED, 2000.0))
                .forEach { (t, st, amount) -> container.transactionRepository.insert(Transaction(country = Country.BENIN, operator = Operator.MTN, transactionType = t, amount = amount, status = st)) }
        }
        // onboard is false because mtnOnSim1 has already prepared the device for logIn.
        val activity = openDashboard(onboard = false)
        listOf(
            "2 transactions", "Volume : 5000", "1 réussie(s)", "1 échouée(s)",
            "MTN Bénin", "3,000.00 XOF", "Vérifié il y a", "PIN non configuré",
            "5,000.00 XOF", "2,000.00 XOF", "✗ PIN à configurer", "✓ SIM détectée",
            "Sécurité de l'appareil", "/100",
        ).forEach { waitText(it) }
        // « Réévaluer » relance tous les détecteurs : une app de gestion root installée entre-temps est vue.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        // Réévaluer is clicked through OnClick. After the package install the score must read
        // 0/100 with the untrusted label.
        compose.onNodeWithContentDescription("Réévaluer").performSemanticsAction(SemanticsActions.OnClick)
        waitText("0/100 · Appareil non fiable")
        // Migrer maintenant must remove the PIN security banner, and the migration prefs must then
        // report the device as migrated.
        click("Migrer maintenant")
        gone("Mise à jour de la sécurité des PIN")
        assertTrue(container.gatewayMigrationPrefs.isMigrated())
        // Mode confidentialité : masque les montants du tableau de bord et de l'historique.
        compose.onAllNodesWithContentDescription("Afficher ou masquer le solde").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // With privacy mode on, amounts turn into bullets, including the volume, and none of the
        // three formatted amounts remains. The flag is read from the prefs, and the history screen
        // must mask its amounts too.
        waitText("•••••")
        waitText("Volume : •••")
        listOf("3,000.00", "5,000.00", "2,000.00").forEach { gone(it) }
        assertTrue(container.privacyModePrefs.isEnabled.value)
        tap("Historique")
        waitText("Rechercher un nom ou un numéro")
        waitText("+ •••")
        gone("5,000.00")
    }

    @Test
    fun remoteAccess_reopensDeviceLogin_thenAccessPinReturnsToDashboard() {
        // Remote access goes back through the device login chooser: organisation, then user, then
        // access code. The code 2468 seeded by onboardAgent leads back to the dashboard greeting.
        openDashboard()
        openSettingsRow("Accès à distance")
        waitText("Organisation")
        click("Réseau Awa")
        waitText("Qui utilise cet appareil ?")
        click("Awa Koné")
        waitText("Saisissez votre code d'accès.")
        type("Code d'accès", "2468")
        click("Valider")
        waitText("Bonjour, Awa !")
    }

    @Test
    fun mobileMoneyPin_isCheckedStoredUnderBiometrics_andScreenCloses() {
        val activity = openDashboard()
        // Looks up the MTN Bénin profile for its id, under which the vault entry is checked at the
        // end.
        val mtn = runBlocking { container.networkProfileRepository.getAll().first().first { it.name == "MTN Bénin" } }
        openSettingsRow("Configurer le PIN MoMo")
        waitText("PIN (")
        // "123" breaks the 4-to-5-digit rule. "13579" has five digits and passes, and the helper
        // then waits for the biometric prompt.
        type("PIN (", "123")
        click("Enregistrer le PIN")
        waitText("Le PIN doit comporter 4 à 5 chiffres.")
        type("PIN (", "13579")
        click("Enregistrer le PIN")
        approveBiometricPrompt(activity)
        // Keeps idling the looper after approval until the settings hub ("Maintenance") is back,
        // which means the PIN screen has closed.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.onAllNodesWithText("Maintenance").fetchSemanticsNodes().isNotEmpty()
        }
        waitText("PIN configuré")
        // The vault must now hold an entry under the MTN profile id.
        assertNotNull(runBlocking { container.pinVaultRepository.get(mtn.id) })
    }

    @Test
    fun transactionForm_networkMismatchThenUnusualAmount_goOnToTheBetaRefusal() {
        val mtn = mtnOnSim1(balance = 20000.0)
        // Sets a threshold of 1000 for MTN cash-in, so the 5000 entered later raises the
        // unusual-amount warning.
        container.transactionSafetyPrefs.setThreshold(mtn, TransactionType.CASH_IN, 1000.0)
        openDashboard(onboard = false)
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Dépôt"))
        click("Dépôt")
        waitText("Montant (XOF)")
        type("Montant (XOF)", "5000")
        // After the number is typed, the selected wallet must have switched to Moov Bénin. The
        // test then picks MTN Bénin by hand so that Valider raises the mismatch warning.
        type("Numéro du client", "0195000001")
        // Un numéro local 01 + 8 chiffres est béninois : le portefeuille passe à Moov Bénin.
        compose.onNodeWithText("Moov Bénin", substring = true).assertIsSelected()
        compose.onNodeWithText("MTN Bénin", substring = true).performClick()
        click("Valider")
        waitText("Ce numéro semble être ${Operator.MOOV.label}, mais le portefeuille choisi est MTN Bénin.")
        waitText("Utiliser Moov Bénin")
        // Continuer keeps MTN Bénin. Next comes the amount warning, and confirming it must reach
        // the expired-beta refusal with nothing recorded.
        tap("Continuer")
        waitText("Montant inhabituel")
        waitText("5,000.00 XOF dépasse le seuil d'alerte")
        click("Confirmer")
        waitText("a expiré")
        runBlocking { assertTrue(container.transactionRepository.getAll().first().isEmpty()) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp")
    fun narrowPhone_walletChipsDashboardButtonsAndContactSort_showWholeAndCanBeTapped() {
        // A secondary country of Togo must make an MTN Togo chip appear, whose label has to fit on
        // one line on the 360dp screen. NATIVE graphics mode gives real text measurement.
        onboardAgent(secondaryCountry = Country.TOGO)
        openDashboard(onboard = false)
        assertOnOneLine("Consulter les commissions")
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Retrait"))
        click("Retrait")
        waitText("Portefeuille")
        assertOnOneLine("MTN Togo")
        // Each chip must also become selected through a performClick at this width.
        compose.onNodeWithText("MTN Togo", substring = true).performClick().assertIsSelected()
        compose.onNodeWithContentDescription("Retour").performClick()
        tap("Contacts")
        waitText("Alphabétique")
        assertOnOneLine("Alphabétique")
        compose.onNodeWithText("Alphabétique").performClick().assertIsSelected()
    }

    @Test
    fun contacts_editTypeAndName_thenFilterAndSort() {
        val now = System.currentTimeMillis()
        // Seeds three contacts with different recency, use count and type. Bernard is the most
        // recent, Chantal the most used with 5, and Adjo the only agent. The block returns
        // Bernard's id, since his insert comes last.
        val bernardId = runBlocking {
            container.contactRepository.insert(Contact(name = "Adjo", phone = "0197000001", transactionCount = 2, lastTransactionAt = now - 60_000, contactType = ContactType.AGENT))
            container.contactRepository.insert(Contact(name = "Chantal", phone = "0197000003", transactionCount = 5, lastTransactionAt = now - 30_000, contactType = ContactType.MERCHANT))
            container.contactRepository.insert(Contact(name = "Bernard", phone = "0197000002", transactionCount = 1, lastTransactionAt = now))
        }
        openDashboard()
        tap("Contacts")
        // La liste garde sa ligne du haut quand l'ordre change : on la remonte, puis on lit l'ordre des lignes affichées.
        fun order(): List<String> {
            // Scrolls the list to index 0 before reading, then sorts the names present by their
            // top on screen to get the visible order.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            return listOf("Adjo", "Bernard Houngbo", "Chantal").filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
                .sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        }
        // Polls for up to 5 s for the expected first name and, if given, the absence of another
        // name. On timeout it rethrows with the order actually displayed.
        fun expectTop(name: String, absent: String = "") = try {
            compose.waitUntil(5_000) { order().firstOrNull() == name && absent !in order() }
        } catch (e: Throwable) { throw AssertionError("attendu $name en tête sans $absent, affiché ${order()}", e) }
        click("Bernard")
        waitText("Modifier le contact")
        type("Nom", "Bernard Houngbo")
        // Selects the Marchand type chip while excluding any node that also contains Chantal, so
        // the list row of the merchant contact is not picked.
        compose.onNode(hasText("Marchand") and !hasText("Chantal")).performSemanticsAction(SemanticsActions.OnClick)
        click("Enregistrer")
        gone("Modifier le contact")
        compose.waitUntil(10_000) {
            runBlocking { container.contactRepository.getContactById(bernardId) }
                ?.let { it.name == "Bernard Houngbo" && it.contactType == ContactType.MERCHANT } == true
        }
        // After the edit, Bernard Houngbo leads as the most recent. Alphabétique then puts Adjo
        // first and Plus utilisés puts Chantal first with 5 uses. Each type filter keeps its own
        // leader and must hide the other contact.
        expectTop("Bernard Houngbo")
        tap("Alphabétique")
        expectTop("Adjo")
        tap("Plus utilisés")
        expectTop("Chantal")
        tap("Marchands")
        expectTop("Chantal", absent = "Adjo")
        tap("Agents")
        expectTop("Adjo", absent = "Chantal")
    }
}
