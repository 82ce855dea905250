package com.galriren.momoassistant.core.security

/** Source de temps (epoch ms), remplaçable en test. */
interface ClockService {
    fun now(): Long
}
