package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.NetworkProfileEntity
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile

/**
 * Country.valueOf lève sur un nom inconnu, comme les autres colonnes enum non nulles.
 */
fun NetworkProfileEntity.toDomain(): NetworkProfile = NetworkProfile(
    id = id,
    name = name,
    country = Country.valueOf(country),
    operatorLabel = operatorLabel,
    providerCode = providerCode,
    isEnabled = isEnabled
)

fun NetworkProfile.toEntity(): NetworkProfileEntity = NetworkProfileEntity(
    id = id,
    name = name,
    country = country.name,
    operatorLabel = operatorLabel,
    providerCode = providerCode,
    isEnabled = isEnabled
)
