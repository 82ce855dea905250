/*
 * Applies a contact chosen on another screen to the transaction form. It reads the picked id from
 * State, looks the contact up in the repository, and sends it to the form ViewModel as a
 * ContactSelected event.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry

import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.presentation.transaction.TransactionFormUiEvent
import com.galriren.momoassistant.presentation.transaction.TransactionFormViewModel

import kotlinx.coroutines.flow.first

internal class NavGraphPickedContactEffect(
    private val contactRepository: ContactRepository,
    private val backStackEntry: NavBackStackEntry,
    private val pickedContactId: State<Long?>,
    private val viewModel: TransactionFormViewModel,
) {

    suspend fun run() {
        // With no picked id it returns early and leaves saved state untouched; a set id is cleared
        // even when no contact matches.
        val pickedId = pickedContactId.value ?: return
        // Only the first emission of getAll() is taken, so the lookup runs once against the
        // current list.
        val contact = contactRepository.getAll().first().find { it.id == pickedId }
        if (contact != null) {
            viewModel.onEvent(TransactionFormUiEvent.ContactSelected(contact))
        }
        // Clear the picked id so the selection is applied only once
        backStackEntry.savedStateHandle.set("picked_contact_id", null)
    }
}
