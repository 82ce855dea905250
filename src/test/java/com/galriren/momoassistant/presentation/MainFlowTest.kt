/*
 * Runs the main flows after login under Robolectric and checks both what the screen shows and what
 * ends up in the repositories of the shared container. Most tests seed data through container
 * repositories inside runBlocking before openDashboard, so the screens load it on first display.
 * The transaction tests end on a refusal containing "a expiré" and then check that nothing was
 * recorded or reserved. The helpers wrap the inherited compose rule: type clears before typing,
 * dashboardAction scrolls the dashboard list, and tab clicks bottom bar items through the
 * semantics action.
 */
package com.galriren.momoassistant.presentation

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tableau de bord, formulaire de transaction, contacts, historique et barre du bas. */
@RunWith(RobolectricTestRunner::class)
class MainFlowTest : AppUiTest() {

    /**
     * Clears the field before typing, because performTextInput inserts at the cursor. Without the
     * clearance, typing "abc" and then "5000" into the amount would leave "abc5000".
     */
    private fun type(label: String, value: String) {
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    /**
     * Seeds an agent with access code 2468 and logs in with the inherited logIn, so each test
     * starts on the dashboard.
     */
    private fun openDashboard() {
        onboardAgent(pin = "2468")
        logIn()
    }

    // La barre du bas est hors de la zone tactile simulée : le clic passe par l'action sémantique.
    /** Fait défiler la liste du tableau de bord jusqu'au bouton [label], puis le touche. */
    private fun dashboardAction(label: String) {
        // Takes the first node that exposes a scroll-to-node action and scrolls it until a node
        // with the label exists. Lazy items that are off screen are not in the semantics tree, so
        // they cannot be clicked before this scroll.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label))
        click(label)
    }

    /**
     * Bottom bar items get OnClick sent directly, following the note above dashboardAction about
     * the simulated touch area.
     */
    private fun tab(label: String) = compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun balanceCheck_isRefusedByTheExpiredBeta_andTheRefusalIsShown() {
        // The balance check must be refused with the expired-beta message, and the assertion then
        // requires the transaction table to be empty.
        openDashboard()
        click("Consulter le solde")
        waitText("Valider")
        click("Valider")
        waitText("a expiré")
        runBlocking { assertTrue(container.transactionRepository.getAll().first().isEmpty()) }
    }

    @Test
    fun cashIn_validatesAmountAndNumber_holdsFunds_thenShowsTheBetaRefusal() {
        // SIM 1 liée au profil MTN Bénin, solde encore inconnu : la réservation porte sur cette SIM.
        mtnOnSim1(balance = null)
        logIn()
        dashboardAction("Dépôt")
        waitText("Montant (XOF)")
        // Each Valider below hits one check in turn: a non-numeric amount, then a too-short
        // number, then an unknown balance, then insufficient funds.
        type("Montant (XOF)", "abc")
        click("Valider")
        waitText("Montant invalide.")
        type("Montant (XOF)", "5000")
        type("Numéro du client", "12")
        click("Valider")
        waitText("Numéro invalide : 12")
        type("Numéro du client", "0197000001")
        click("Valider")
        waitText("Solde inconnu")
        // Records a manual balance of 3000 for SIM1-1 at the current time. Validating 5000 again
        // then fails with 3,000.00 available against 5,000.00 requested, and 2000 gets past the
        // funds check.
        runBlocking { container.balanceEngine.recordManualCheck(3000.0, "SIM1-1", 1, System.currentTimeMillis()) }
        click("Valider")
        // Amounts are shown with comma grouping and two decimals, followed by the currency.
        waitText("Fonds insuffisants : disponible 3,000.00 XOF, demandé 5,000.00 XOF")
        type("Montant (XOF)", "2000")
        click("Valider")
        waitText("a expiré")
        // La réservation faite avant l'envoi est libérée après le refus.
        runBlocking { assertTrue(container.executionRecordEngine.activeReservations("SIM1-1").isEmpty()) }
    }

    @Test
    fun contactPicker_fillsTheFormNumber() {
        runBlocking {
            container.contactRepository.insert(Contact(name = "Kofi Mensah", phone = "0197000001", contactType = ContactType.CLIENT))
        }
        openDashboard()
        dashboardAction("Dépôt")
        waitText("Numéro du client")
        // The picker button is found by its content description and clicked through the semantics
        // action. Choosing a contact must close the picker and fill the number field.
        compose.onNodeWithContentDescription("Tous les contacts").performSemanticsAction(SemanticsActions.OnClick)
        click("Kofi Mensah")
        // Waits for the picker title to disappear, so the number found next belongs to the form
        // and not to a picker row.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Choisir un client").fetchSemanticsNodes().isEmpty() }
        waitText("0197000001")
    }

    @Test
    fun contacts_addSearchFavouriteDelete() {
        openDashboard()
        tab("Contacts")
        compose.onNodeWithContentDescription("Ajouter un contact").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Nouveau contact")
        type("Nom", "Ama Serwaa")
        type("Numéro", "0197123456")
        click("Enregistrer")
        waitText("Ama Serwaa")
        // Pays et opérateur sont déduits du numéro à l'enregistrement.
        compose.waitUntil(10_000) {
            // Reads the repository on each polling round until exactly one contact exists whose
            // country and operator were filled from its number. The stored fields may lag behind
            // the name appearing in the list.
            runBlocking { container.contactRepository.getAll().first() }.singleOrNull()?.let { it.country == Country.BENIN && it.operator == Operator.MTN } == true
        }
        // "zzz" matches nothing and shows the empty state, and "Ama" brings the contact back.
        type("Rechercher", "zzz")
        waitText("Aucun contact")
        type("Rechercher", "Ama")
        waitText("Ama Serwaa")
        compose.onNodeWithContentDescription("Favori").performSemanticsAction(SemanticsActions.OnClick)
        click("Favoris")
        // After toggling favourite and switching to the Favoris filter, waits until the empty
        // state is gone and the name is shown, so the filter really lists the favourite.
        compose.waitForIdle()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Aucun contact").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Ama Serwaa").fetchSemanticsNodes().isNotEmpty()
        }
        // The first Supprimer is the row icon, matched by content description, and the second is
        // the confirmation button text. Both go through OnClick, and the deletion is checked in
        // the repository.
        compose.onNodeWithContentDescription("Supprimer").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Supprimer le contact ?")
        compose.onNodeWithText("Supprimer").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { runBlocking { container.contactRepository.getAll().first().isEmpty() } }
    }

    @Test
    fun history_searchFilterTotalsRepeatAndExport() {
        // Two successful MTN Bénin transactions are seeded: a 5000 cash-in for Ablavi and a 2000
        // cash-out for Sena. This lets each filter below leave exactly one.
        runBlocking {
            listOf(
                Transaction(phoneNumber = "0197000011", contactName = "Ablavi", country = Country.BENIN, operator = Operator.MTN,
                    transactionType = TransactionType.CASH_IN, amount = 5000.0, status = TransactionStatus.SUCCESS),
                Transaction(phoneNumber = "0197000022", contactName = "Sena", country = Country.BENIN, operator = Operator.MTN,
                    transactionType = TransactionType.CASH_OUT, amount = 2000.0, status = TransactionStatus.SUCCESS),
            ).forEach { container.transactionRepository.insert(it) }
        }
        openDashboard()
        tab("Historique")
        waitText("2 transaction(s)")
        waitText("XOF")
        type("Rechercher un nom ou un numéro", "Sena")
        waitText("1 transaction(s)")
        // Empties the search before applying the Dépôts chip, so the single result comes from the
        // type filter alone. That result is Ablavi's cash-in, which is why no node with Sena
        // remains.
        type("Rechercher un nom ou un numéro", "")
        compose.onNodeWithText("Dépôts").performSemanticsAction(SemanticsActions.OnClick)
        waitText("1 transaction(s)")
        assertTrue(compose.onAllNodesWithText("Sena", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Exporter en PDF").performSemanticsAction(SemanticsActions.OnClick)
        waitText("PDF enregistré")
        // Le PDF reprend les libellés français de l'écran.
        val pdf = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "reports").listFiles()!!.single()
        // Decodes the file as windows-1252 so that accented labels read back as typed. The French
        // type and status labels are expected inside parentheses, the delimiters of literal
        // strings in PDF content.
        assertTrue(pdf.readText(charset("windows-1252")).let { it.contains("(Dépôt)") && it.contains("(Réussie)") })
        // Tapping the remaining row must reopen the transaction form prefilled with Ablavi's
        // number.
        click("Ablavi")
        waitText("Numéro du client")
        waitText("0197000011")
    }
}
