package com.galriren.momoassistant.presentation.users

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import com.galriren.momoassistant.domain.usecase.CreateUserUseCase

class UsersViewModelFactory(
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository,
    private val createUserUseCase: CreateUserUseCase,
    private val deviceOwnerRepository: DeviceOwnerRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(UsersViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return UsersViewModel(userRepository, organizationRepository, createUserUseCase, deviceOwnerRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
