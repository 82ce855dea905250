/*
 * Builds a JSON snapshot of network profiles, USSD flow configs and SIM-network associations
 * through UssdConfigJsonCodec, writes it as UTF-8 bytes to the document at the given URI, and then
 * sets the shared status state to the export success text.
 */
package com.galriren.momoassistant.presentation.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.galriren.momoassistant.R
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository


internal suspend fun exportConfigTo(
    context: Context,
    uri: Uri,
    networkProfileRepository: NetworkProfileRepository,
    ussdFlowConfigRepository: UssdFlowConfigRepository,
    simNetworkAssociationRepository: SimNetworkAssociationRepository,
    statusMessage: MutableState<String>
) {
    val jsonPayload = UssdConfigJsonCodec.export(
        networkProfileRepository = networkProfileRepository,
        ussdFlowConfigRepository = ussdFlowConfigRepository,
        simNetworkAssociationRepository = simNetworkAssociationRepository
    )
    // The use block closes the stream even if the write throws, and an exception from the codec or
    // the write reaches the caller before the status is set.
    context.contentResolver.openOutputStream(uri)?.use { output ->
        output.write(jsonPayload.toByteArray(Charsets.UTF_8))
    }
    statusMessage.value = context.getString(R.string.settings_export_success)
}
