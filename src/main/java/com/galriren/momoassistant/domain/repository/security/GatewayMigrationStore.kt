package com.galriren.momoassistant.domain.repository.security

/** Drapeau persistant du mode Keystore : legacy (false) ou gateway (true). */
interface GatewayMigrationStore {
    fun isMigrated(): Boolean
    fun setMigrated(migrated: Boolean)
}
