package com.galriren.momoassistant.core.sms

/** Fin du dernier scan SMS terminé, un store par détecteur. */
interface SmsScanWatermarkStore {
    /** null = jamais scanné. */
    fun get(): Long?

    fun save(timestampMillis: Long)
}

/**
 * Début de la fenêtre de scan incrémentale : jamais avant [lookbackDays] jours, et
 * [overlapMs] sous le watermark pour relire un SMS daté juste avant le passage précédent.
 */
fun computeIncrementalWindowStart(
    now: Long,
    lastScanTimestampMillis: Long?,
    lookbackDays: Long,
    overlapMs: Long,
): Long {
    val floor = now - lookbackDays * 86_400_000L
    return if (lastScanTimestampMillis == null) floor else maxOf(floor, lastScanTimestampMillis - overlapMs)
}
