package com.galriren.momoassistant.domain.usecase.security

import com.galriren.momoassistant.core.security.KeystoreKeyProvider
import com.galriren.momoassistant.domain.repository.security.GatewayMigrationStore
import com.galriren.momoassistant.domain.repository.security.PinVaultRepository
import kotlin.coroutines.cancellation.CancellationException

/**
 * Passe au Keystore gateway (clé à fenêtre d'authentification). Sans authentification, les PINs
 * ne peuvent être rechiffrés : la clé legacy et le coffre sont effacés, la clé gateway créée,
 * et les PINs devront être saisis de nouveau. Sans effet si la migration est déjà faite.
 */
class MigrateToGatewayKeystoreUseCase(
    private val keystoreKeyProvider: KeystoreKeyProvider,
    private val pinVaultRepository: PinVaultRepository,
    private val gatewayMigrationStore: GatewayMigrationStore,
) {
    suspend operator fun invoke(): Result<Unit> {
        if (gatewayMigrationStore.isMigrated()) return Result.success(Unit)
        return try {
            keystoreKeyProvider.deleteKey()
            pinVaultRepository.clearAll()
            gatewayMigrationStore.setMigrated(true)
            keystoreKeyProvider.getOrCreateKey()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(IllegalStateException("Migration du Keystore impossible : ${e.message ?: e.javaClass.simpleName}", e))
        }
    }
}
