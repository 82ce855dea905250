/*
 * Packs a coroutine scope, the three config repositories, a context and the status state into a
 * function object of type (Uri?) -> Unit. It can then be passed wherever such a URI callback is
 * expected.
 */
package com.galriren.momoassistant.presentation.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository

import kotlinx.coroutines.CoroutineScope

internal class ImportConfigUriCallback(
    private val scope: CoroutineScope,
    private val networkProfileRepository: NetworkProfileRepository,
    private val ussdFlowConfigRepository: UssdFlowConfigRepository,
    private val simNetworkAssociationRepository: SimNetworkAssociationRepository,
    private val context: Context,
    private val statusMessage: MutableState<String>
) : (Uri?) -> Unit {
    /**
     * Each call passes every captured value and the received uri, null included, to
     * onConfigUriPicked unchanged.
     */
    override fun invoke(uri: Uri?) = onConfigUriPicked(scope, networkProfileRepository, ussdFlowConfigRepository, simNetworkAssociationRepository, context, statusMessage, uri)
}
