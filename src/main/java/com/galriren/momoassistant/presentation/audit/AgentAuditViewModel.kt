package com.galriren.momoassistant.presentation.audit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.domain.repository.UserRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Activité d'un agent (userId null = opérations sans agent : SMS, runtime…). */
data class AgentActivity(
    val userId: Long?,
    val agentName: String,
    val organizationName: String?,
    val countsByStatus: Map<TransactionStatus, Int>,
    /** Volume des opérations réussies. */
    val successVolume: Double,
    val lastActivityAt: Long
)

data class AgentAuditUiState(
    val agents: List<AgentActivity> = emptyList(),
    val isLoading: Boolean = true
)

/** Audit par agent construit à partir des transactions, des utilisateurs et des organisations. */
class AgentAuditViewModel(
    transactionRepository: TransactionRepository,
    userRepository: UserRepository,
    organizationRepository: OrganizationRepository
) : ViewModel() {
    val uiState: StateFlow<AgentAuditUiState> = combine(
        transactionRepository.getAll(),
        userRepository.getAll(),
        organizationRepository.getAll()
    ) { transactions, users, organizations ->
        val usersById = users.associateBy { it.id }
        val orgsById = organizations.associateBy { it.id }
        val agents = transactions.groupBy { it.userId }.map { (userId, list) ->
            val user = userId?.let(usersById::get)
            val orgId = user?.organizationId ?: list.firstNotNullOfOrNull { it.organizationId }
            AgentActivity(
                userId = userId,
                agentName = user?.displayName ?: if (userId == null) "Sans agent" else "Agent #$userId",
                organizationName = orgId?.let(orgsById::get)?.name,
                countsByStatus = list.groupingBy { it.status }.eachCount(),
                successVolume = list.filter { it.status == TransactionStatus.SUCCESS }.sumOf { it.amount },
                lastActivityAt = list.maxOf { it.createdAt }
            )
        }.sortedByDescending { it.lastActivityAt }
        AgentAuditUiState(agents, isLoading = false)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), AgentAuditUiState())
}

class AgentAuditViewModelFactory(
    private val transactionRepository: TransactionRepository,
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AgentAuditViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AgentAuditViewModel(transactionRepository, userRepository, organizationRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
