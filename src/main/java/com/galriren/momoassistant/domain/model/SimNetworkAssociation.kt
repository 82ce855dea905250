package com.galriren.momoassistant.domain.model

/**
 * Association SIM → profil réseau.
 *
 * @param simSlot          slot de la SIM.
 * @param networkProfileId identifiant du profil réseau associé, ou `null` si aucune
 *   association enregistrée.
 * @param updatedAt        epoch ms de la dernière mise à jour.
 */
data class SimNetworkAssociation(
    val simSlot: SimSlot,
    val networkProfileId: Long?,
    val updatedAt: Long
)
