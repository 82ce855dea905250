package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.RecipientConfirmationPolicy
import com.galriren.momoassistant.domain.model.Transaction

/** Montre à l'agent le bénéficiaire lu sur l'écran opérateur et rend son accord avant l'envoi du PIN. */
interface RecipientConfirmationPrompter {
    suspend fun confirm(
        transaction: Transaction,
        policy: RecipientConfirmationPolicy,
        recipientName: String?
    ): Boolean
}
