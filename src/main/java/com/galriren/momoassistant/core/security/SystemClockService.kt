/*
 * Wall-clock time in epoch milliseconds, as used for audit timestamps.
 */
package com.galriren.momoassistant.core.security

/** Horloge système. */
class SystemClockService : ClockService {
    override fun now(): Long = System.currentTimeMillis()
}
