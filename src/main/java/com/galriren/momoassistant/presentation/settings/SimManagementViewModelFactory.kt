/*
 * Gives the ViewModel framework a SimManagementViewModel built from the three injected
 * dependencies, which it could not create on its own because the class has no no-argument
 * constructor.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galriren.momoassistant.core.sim.SimInfoProvider
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository

class SimManagementViewModelFactory(
    private val simInfoProvider: SimInfoProvider,
    private val networkProfileRepository: NetworkProfileRepository,
    private val simNetworkAssociationRepository: SimNetworkAssociationRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel itself; any other requested
        // class throws.
        if (modelClass.isAssignableFrom(SimManagementViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SimManagementViewModel(
                simInfoProvider,
                networkProfileRepository,
                simNetworkAssociationRepository
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
