package com.galriren.momoassistant.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Surveille la connectivité par le rappel réseau par défaut de [ConnectivityManager] et appelle
 * [onNetworkAvailable] quand un réseau revient après une perte (ou après un démarrage hors ligne).
 */
class NetworkConnectivityObserver(
    private val context: Context,
    private val onNetworkAvailable: () -> Unit
) {
    @Volatile private var networkLost = false
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (networkLost) {
                networkLost = false
                onNetworkAvailable()
            }
        }

        override fun onLost(network: Network) {
            networkLost = true
        }
    }

    /** Enregistre le rappel ; sans effet s'il l'est déjà. */
    @Synchronized
    fun start() {
        if (registered) return
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return
        networkLost = connectivityManager.activeNetwork == null
        connectivityManager.registerDefaultNetworkCallback(callback)
        registered = true
    }
}
