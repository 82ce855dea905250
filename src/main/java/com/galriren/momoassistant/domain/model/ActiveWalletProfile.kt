package com.galriren.momoassistant.domain.model

import com.galriren.momoassistant.domain.model.sim.SimCardInfo

/**
 * Un portefeuille actif : un profil réseau activé, sa SIM liée et l'état de son PIN.
 * [id] est celui du [NetworkProfile] représenté.
 */
data class ActiveWalletProfile(
    val id: Long,
    val profile: NetworkProfile,
    val simSlot: SimSlot? = null,
    val simCard: SimCardInfo? = null,
    val hasPin: Boolean = false
)
