package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.core.utils.normalizeName
import com.galriren.momoassistant.domain.model.RecipientConfirmationPolicy

/**
 * Auto-confirms when the normalized names match, or when no name was parsed under
 * IF_NAME_DETECTED; a mismatch is never auto-confirmed.
 */
fun shouldAutoConfirmRecipient(
    parsedName: String?,
    expectedDisplayName: String?,
    policy: RecipientConfirmationPolicy
): Boolean = if (expectedDisplayName != null) {
    val normalizedExpected = expectedDisplayName.normalizeName()
    (normalizedExpected != null && parsedName != null && parsedName.normalizeName() == normalizedExpected) ||
        (parsedName == null && policy == RecipientConfirmationPolicy.IF_NAME_DETECTED)
} else {
    parsedName == null && policy == RecipientConfirmationPolicy.IF_NAME_DETECTED
}
