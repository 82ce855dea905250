/*
 * Builds the device's current profile by chaining lookups: from the active owner to its user, from
 * the user to its station, and from the owner to its organization. It returns null as soon as a
 * required link is missing. Only the station is optional, so a user without a station id, or whose
 * station id finds nothing, still yields a profile.
 */
package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Organization
import com.galriren.momoassistant.domain.model.Station
import com.galriren.momoassistant.domain.model.User
import com.galriren.momoassistant.domain.repository.DeviceOwnerRepository
import com.galriren.momoassistant.domain.repository.OrganizationRepository
import com.galriren.momoassistant.domain.repository.StationRepository
import com.galriren.momoassistant.domain.repository.UserRepository

/** Profil courant de l'appareil : agent, station et organisation du propriétaire actif. */
data class CurrentProfile(
    val user: User,
    val station: Station?,
    val organization: Organization
)

/**
 * Résout propriétaire actif → utilisateur → station → organisation.
 * Null si l'appareil n'a pas de propriétaire actif ou si l'utilisateur/organisation manque.
 */
class GetCurrentProfileUseCase(
    private val deviceOwnerRepository: DeviceOwnerRepository,
    private val userRepository: UserRepository,
    private val stationRepository: StationRepository,
    private val organizationRepository: OrganizationRepository
) {
    suspend operator fun invoke(): CurrentProfile? {
        val owner = deviceOwnerRepository.getActiveOnce() ?: return null
        val user = owner.userId?.let { userRepository.getById(it) } ?: return null
        // A failed station lookup does not abort the chain; station is simply null.
        val station = user.stationId?.let { stationRepository.getById(it) }
        // The organization comes from the owner record, not from the user's own organizationId.
        val organization = organizationRepository.getById(owner.organizationId) ?: return null
        return CurrentProfile(user = user, station = station, organization = organization)
    }
}
