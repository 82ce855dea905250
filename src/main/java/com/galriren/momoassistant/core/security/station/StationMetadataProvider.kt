/*
 * Maps the current profile to StationMetadata and returns null when the use case yields no
 * profile. Station id and name are null when the profile has no station; organization and user
 * fields are copied as they are.
 */
package com.galriren.momoassistant.core.security.station

import com.galriren.momoassistant.domain.usecase.GetCurrentProfileUseCase

/** Identité de la station courante ; null si l'appareil n'a pas de propriétaire. */
interface StationMetadataProvider {
    suspend fun getCurrentStation(): StationMetadata?
}

class StationMetadataProviderImpl(
    private val getCurrentProfileUseCase: GetCurrentProfileUseCase,
) : StationMetadataProvider {
    override suspend fun getCurrentStation(): StationMetadata? {
        val profile = getCurrentProfileUseCase() ?: return null
        return StationMetadata(
            stationId = profile.station?.id,
            stationName = profile.station?.name,
            organizationId = profile.organization.id,
            organizationName = profile.organization.name,
            userId = profile.user.id,
        )
    }
}
