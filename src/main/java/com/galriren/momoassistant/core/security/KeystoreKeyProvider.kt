package com.galriren.momoassistant.core.security

import javax.crypto.SecretKey

/** Clé AES Android Keystore protégeant les PINs de transaction. */
interface KeystoreKeyProvider {
    /** Clé du mode courant (legacy ou gateway), créée au besoin. */
    fun getOrCreateKey(): SecretKey

    /** Supprime la clé du mode courant. */
    fun deleteKey()
}
