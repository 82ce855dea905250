/*
 * Shows the contact list as a picker and returns the chosen contact to the screen that opened it.
 * Each composition reads the optional country, operator and types route arguments and passes them,
 * with picker mode switched on, to the factory for a ContactsViewModel. When a contact is chosen,
 * its id is written into the previous back-stack entry's saved state under "picked_contact_id",
 * and then this entry is popped. TransactionFormDestination watches that same key.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.presentation.contacts.ContactsScreen
import com.galriren.momoassistant.presentation.contacts.ContactsViewModel
import com.galriren.momoassistant.presentation.contacts.ContactsViewModelFactory

/**
 * Nav-graph composable destination for the contact picker. The picked
 * contact's id is handed back through the previous entry's saved state.
 */
internal class ContactPickerDestination(
    private val contactRepository: ContactRepository,
    private val transactionRepository: TransactionRepository,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Parse the optional country/operator/types route filters this
        // entry point was launched with.
        val countryArg = Screen.ContactPicker.parseCountry(backStackEntry.arguments?.getString("country"))
        val operatorArg = Screen.ContactPicker.parseOperator(backStackEntry.arguments?.getString("operator"))
        val allowedTypesArg =
            Screen.ContactPicker.parseAllowedTypes(backStackEntry.arguments?.getString("types"))
        // The factory is used only when this back-stack entry has no ContactsViewModel yet, so
        // only the filters parsed on first composition take effect.
        val viewModel: ContactsViewModel = viewModel(
            factory = ContactsViewModelFactory(
                contactRepository = contactRepository,
                transactionRepository = transactionRepository,
                preFilterCountry = countryArg,
                preFilterOperator = operatorArg,
                allowedTypes = allowedTypesArg,
                pickerMode = true,
            ),
        )
        // The form-navigation callback becomes the selection result: no form opens. If there is no
        // previous entry, the safe-call chain skips writing the id but the picker still pops.
        ContactsScreen(
            viewModel = viewModel,
            onNavigateToContactForm = { contact ->
                navController.previousBackStackEntry?.savedStateHandle?.set("picked_contact_id", contact.id)
                navController.popBackStack()
            },
            onBack = { navController.popBackStack() },
        )
    }
}
