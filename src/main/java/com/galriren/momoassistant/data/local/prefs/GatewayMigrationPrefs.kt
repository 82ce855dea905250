package com.galriren.momoassistant.data.local.prefs

import android.content.Context
import com.galriren.momoassistant.domain.repository.security.GatewayMigrationStore

/**
 * Choix du flux de déverrouillage du PIN : legacy tant que la migration vers le Keystore
 * gateway n'a pas réussi.
 */
class GatewayMigrationPrefs(context: Context) : GatewayMigrationStore {

    private val prefs = context.getSharedPreferences("gateway_migration_prefs", Context.MODE_PRIVATE)

    override fun isMigrated(): Boolean = prefs.getBoolean(KEY_MIGRATED, false)

    override fun setMigrated(migrated: Boolean) {
        prefs.edit().putBoolean(KEY_MIGRATED, migrated).apply()
    }

    private companion object {
        const val KEY_MIGRATED = "gateway_migrated"
    }
}
