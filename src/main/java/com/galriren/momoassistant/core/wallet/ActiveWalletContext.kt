package com.galriren.momoassistant.core.wallet

import com.galriren.momoassistant.data.local.prefs.ActiveWalletContextPrefs
import com.galriren.momoassistant.domain.model.ActiveWalletProfile
import com.galriren.momoassistant.domain.repository.ActiveWalletProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Portefeuille (profil) au premier plan, partagé par le carrousel du tableau de bord et le
 * formulaire de transaction. Le choix est persisté ; sans choix ou si le portefeuille choisi a
 * disparu, le premier portefeuille actif est retenu.
 */
class ActiveWalletContext(
    repository: ActiveWalletProfileRepository,
    private val prefs: ActiveWalletContextPrefs,
    scope: CoroutineScope
) {
    private val focusedProfileId = MutableStateFlow(prefs.focusedProfileId)

    val current: StateFlow<ActiveWalletProfile?> =
        combine(repository.getActiveWallets(), focusedProfileId) { wallets, focusedId ->
            wallets.firstOrNull { it.id == focusedId } ?: wallets.firstOrNull()
        }.stateIn(scope, SharingStarted.Eagerly, null)

    fun setFocused(profileId: Long) {
        prefs.focusedProfileId = profileId
        focusedProfileId.value = profileId
    }
}
