/*
 * Reads the whole document at the URI as text and passes it to UssdConfigJsonCodec.import, which
 * writes into the three repositories and returns counts and skipped profile names. Those counts
 * become one localized status line. If the document cannot be opened, only the read-error message
 * is set and the codec is never called.
 */
package com.galriren.momoassistant.presentation.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.galriren.momoassistant.R
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository

import java.io.BufferedReader

internal suspend fun importConfigFrom(
    context: Context,
    uri: Uri,
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository,
    simNetworkAssociationRepository: SimNetworkAssociationRepository,
    statusMessage: MutableState<String>
) {
    // When openInputStream returns null, the safe-call chain yields null. Otherwise use closes the
    // reader after readText has taken the full contents.
    val importedPayload = context.contentResolver.openInputStream(uri)
        ?.bufferedReader()
        ?.use(BufferedReader::readText)

    if (importedPayload == null) {
        statusMessage.value = context.getString(R.string.settings_import_read_error)
        return
    }

    val result = UssdConfigJsonCodec.import(
        json = importedPayload,
        networkProfileRepository = networkProfileRepository,
        ussdFlowConfigRepository = ussdFlowConfigRepository,
        simNetworkAssociationRepository = simNetworkAssociationRepository
    )

    // The three counts fill the success format in this order: profiles, flows, SIM associations.
    val successLabel = context.getString(
        R.string.settings_import_success,
        result.profilesImported,
        result.flowsImported,
        result.simAssociationsImported
    )

    // For example, profilesSkipped of [A, B] fills the suffix format with "A, B", because
    // joinToString defaults to a comma and space. An empty list appends nothing.
    val skippedSuffix = if (result.profilesSkipped.isEmpty()) {
        ""
    } else {
        context.getString(
            R.string.settings_import_skipped_suffix,
            result.profilesSkipped.joinToString()
        )
    }

    statusMessage.value = successLabel + skippedSuffix
}
