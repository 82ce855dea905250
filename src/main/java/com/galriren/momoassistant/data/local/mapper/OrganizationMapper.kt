/*
 * Converts organizations between the stored entity and the domain model, storing the two country
 * fields as enum constant names. Reading is lenient: a country string that matches no Country
 * constant is logged to stderr and becomes null, so the row still loads.
 */
package com.galriren.momoassistant.data.local.mapper

import com.galriren.momoassistant.data.local.entity.OrganizationEntity
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Organization

fun OrganizationEntity.toDomain(): Organization {
    return Organization(
        id = id,
        name = name,
        organizationCode = organizationCode,
        status = status,
        logoUri = logoUri,
        primaryCountry = primaryCountry?.let { try { Country.valueOf(it) } catch (e: Exception) { System.err.println("OrganizationMapper: Malformed primary_country in DB: $it"); null } },
        secondaryCountry = secondaryCountry?.let { try { Country.valueOf(it) } catch (e: Exception) { System.err.println("OrganizationMapper: Malformed secondary_country in DB: $it"); null } },
        createdAt = createdAt
    )
}

fun Organization.toEntity(): OrganizationEntity {
    return OrganizationEntity(
        id = id,
        name = name,
        organizationCode = organizationCode,
        status = status,
        logoUri = logoUri,
        primaryCountry = primaryCountry?.name,
        secondaryCountry = secondaryCountry?.name,
        createdAt = createdAt
    )
}
