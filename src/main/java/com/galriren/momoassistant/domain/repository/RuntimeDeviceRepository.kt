package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.RuntimeDevice
import kotlinx.coroutines.flow.Flow

/**
 * Enregistrement runtime de cet appareil.
 */
interface RuntimeDeviceRepository {
    suspend fun getCurrentOnce(): RuntimeDevice?
    /** null tant que l'appareil n'a jamais été enregistré. */
    fun observeCurrent(): Flow<RuntimeDevice?>
    suspend fun save(device: RuntimeDevice)
}
