/*
 * Builds the contacts destination. A contacts view model is created from both repositories through
 * a factory and handed to the contacts screen, which receives no navigation callbacks.
 */
package com.galriren.momoassistant.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.presentation.contacts.ContactsScreen
import com.galriren.momoassistant.presentation.contacts.ContactsViewModel
import com.galriren.momoassistant.presentation.contacts.ContactsViewModelFactory

/**
 * Composable for Contacts Screen with ViewModelFactory
 */
class ContactsComposable(
    private val contactRepository: ContactRepository,
    private val transactionRepository: TransactionRepository
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A new factory object is made on each composition, but it is only used when the current
        // view model store owner has no ContactsViewModel yet. Otherwise the existing instance is
        // returned, so it survives recomposition while the owner lives.
        val viewModel: ContactsViewModel = viewModel(
            factory = ContactsViewModelFactory(
                contactRepository = contactRepository,
                transactionRepository = transactionRepository
            )
        )
        ContactsScreen(
            viewModel = viewModel
        )
    }
}
