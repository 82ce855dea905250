/*
 * Caches detector results per DetectorType. Entries expire lazily: get drops an entry once the
 * current time reaches expiresAt, and nothing else sweeps them.
 */
package com.galriren.momoassistant.core.security.trust

import java.util.concurrent.ConcurrentHashMap

/** Cache des résultats par détecteur ; [get] rend null une fois l'entrée expirée. */
interface DeviceTrustCache {
    fun get(type: DetectorType): CachedDetectorResult?
    fun put(type: DetectorType, value: CachedDetectorResult)
    fun clear()
}

class DeviceTrustCacheImpl : DeviceTrustCache {
    private val entries = ConcurrentHashMap<DetectorType, CachedDetectorResult>()

    override fun get(type: DetectorType): CachedDetectorResult? {
        val entry = entries[type] ?: return null
        if (System.currentTimeMillis() >= entry.expiresAt) {
            // The two-argument remove deletes only this exact entry, so a fresh put that races
            // with the read is not lost.
            entries.remove(type, entry)
            return null
        }
        return entry
    }

    override fun put(type: DetectorType, value: CachedDetectorResult) {
        entries[type] = value
    }

    override fun clear() = entries.clear()
}
