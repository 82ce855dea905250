package com.galriren.momoassistant.domain.repository

/**
 * Unité de travail atomique : tout ce que [block] écrit est validé ou annulé ensemble.
 */
interface TransactionProvider {
    suspend fun <R> runInTransaction(block: suspend () -> R): R
}
