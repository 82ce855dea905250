package com.galriren.momoassistant.core.security

import java.util.UUID

/** Génère l'identifiant unique d'une transaction. */
object TransactionUidGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
