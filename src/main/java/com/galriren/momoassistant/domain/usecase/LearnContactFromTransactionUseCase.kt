/*
 * Keeps one contact per phone number, learned from transactions, with the trimmed number as the
 * lookup key. A missing contact is inserted with a count of one. An existing contact has its
 * country and operator overwritten and its count raised by one.
 */
package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Contact
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.repository.ContactRepository

/**
 * Crée ou met à jour le contact du numéro d'une transaction réussie : nom, pays, opérateur,
 * compteur et date du dernier usage.
 */
class LearnContactFromTransactionUseCase(
    private val contactRepository: ContactRepository
) {
    suspend operator fun invoke(transaction: Transaction) {
        val phone = transaction.phoneNumber.trim()
        if (phone.isBlank()) return
        // The name comes from contactName, then from observedRecipientName, and blank values count
        // as absent. With neither, a new contact is named after its phone number and an existing
        // contact keeps its stored name.
        val learnedName = transaction.contactName.takeIf { it.isNotBlank() }
            ?: transaction.observedRecipientName?.takeIf { it.isNotBlank() }
        val existing = contactRepository.getByPhone(phone)
        if (existing == null) {
            contactRepository.insert(
                Contact(
                    name = learnedName ?: phone,
                    phone = phone,
                    country = transaction.country,
                    operator = transaction.operator,
                    transactionCount = 1,
                    lastTransactionAt = transaction.createdAt
                )
            )
        } else {
            // lastTransactionAt never moves backwards, and a null stored value counts as 0. So an
            // older transaction processed later still raises the count but keeps the newer date.
            contactRepository.update(
                existing.copy(
                    name = learnedName ?: existing.name,
                    country = transaction.country,
                    operator = transaction.operator,
                    transactionCount = existing.transactionCount + 1,
                    lastTransactionAt = maxOf(existing.lastTransactionAt ?: 0L, transaction.createdAt)
                )
            )
        }
    }
}
