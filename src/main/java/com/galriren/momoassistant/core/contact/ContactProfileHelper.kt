package com.galriren.momoassistant.core.contact

import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.repository.ContactRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import kotlinx.coroutines.flow.first

/** Lien contact ↔ historique des transactions. */
class ContactProfileHelper(
    private val contactRepository: ContactRepository,
    private val transactionRepository: TransactionRepository
) {
    /**
     * Recalcule le profil de chaque contact depuis ses transactions réussies : nombre, dernier
     * usage, pays et opérateur (ceux de la dernière transaction, sinon déduits du numéro).
     * @return le nombre de contacts modifiés.
     */
    suspend fun refreshAllProfiles(): Int {
        val successfulByPhone = transactionRepository.getAll().first()
            .filter { it.status == TransactionStatus.SUCCESS && it.phoneNumber.isNotBlank() }
            .groupBy { it.phoneNumber }
        var changed = 0
        for (contact in contactRepository.getAll().first()) {
            val transactions = successfulByPhone[contact.phone].orEmpty()
            val latest = transactions.maxByOrNull { it.createdAt }
            val detection = NetworkDetector.detect(contact.phone)
            val refreshed = contact.copy(
                transactionCount = transactions.size,
                lastTransactionAt = latest?.createdAt ?: contact.lastTransactionAt,
                country = latest?.country ?: detection.country ?: contact.country,
                operator = latest?.operator ?: detection.operator ?: contact.operator
            )
            if (refreshed != contact) {
                contactRepository.update(refreshed)
                changed++
            }
        }
        return changed
    }
}
