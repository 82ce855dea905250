package com.galriren.momoassistant.presentation.users

import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.model.User

data class UsersUiState(
    val users: List<User> = emptyList(),
    val organizations: List<Organization> = emptyList()
)
