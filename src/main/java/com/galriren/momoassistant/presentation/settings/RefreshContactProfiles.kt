/*
 * Calls refreshAllProfiles on the helper and shows the returned count as a plural-aware status
 * message.
 */
package com.galriren.momoassistant.presentation.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.galriren.momoassistant.R
import com.galriren.momoassistant.core.contact.ContactProfileHelper

internal suspend fun refreshContactProfiles(
    contactProfileHelper: ContactProfileHelper,
    context: Context,
    statusMessage: MutableState<String>
) {
    val updated = contactProfileHelper.refreshAllProfiles()
    // The count goes in twice, once to pick the plural form and once as the format argument, so 1
    // and 3 can show different wording.
    statusMessage.value = context.resources.getQuantityString(
        R.plurals.settings_contacts_refreshed_count,
        updated,
        updated
    )
}
