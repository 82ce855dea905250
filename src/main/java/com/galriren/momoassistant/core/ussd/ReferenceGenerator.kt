/*
 * Generates references by pairing a shared, thread-safe counter with four random base-36
 * characters, then formats them with default settings.
 */
package com.galriren.momoassistant.core.ussd

import java.security.SecureRandom
import java.util.Date
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

object ReferenceGenerator {
    private val formatter = DisplayReferenceFormatter()
    private val secureRandom = SecureRandom()
    /**
     * Seeded randomly below 100000, so each process starts counting at an unpredictable point.
     */
    private val counter = AtomicInteger(secureRandom.nextInt(100_000))

    fun generate(orgCode: String, now: Date = Date(), random: Random = secureRandom): String {
        val nextCounter = counter.incrementAndGet()
        // A caller may pass its own Random to control this part.
        val randomPart = (1..4).map { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"[random.nextInt(36)] }.joinToString("")
        return formatter.format(
            orgCode = orgCode,
            now = now,
            counterSequence = nextCounter,
            randomPart = randomPart
        )
    }
}
