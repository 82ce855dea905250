package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.domain.model.CountryCapability
import com.galriren.momoassistant.domain.model.CountryCapabilityRegistry
import com.galriren.momoassistant.domain.repository.CountryProfileRepository

/**
 * Données statiques : les fiches de [CountryCapabilityRegistry].
 */
class CountryProfileRepositoryImpl : CountryProfileRepository {

    override fun getAll(): List<CountryCapability> = CountryCapabilityRegistry.getAll().toList()
}
