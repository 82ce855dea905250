package com.galriren.momoassistant.domain.repository

import com.galriren.momoassistant.domain.model.CountryCapability

/**
 * Fiches pays (capacités) proposées à l'onboarding.
 */
interface CountryProfileRepository {
    fun getAll(): List<CountryCapability>
}
