/*
 * Shared helpers for the data tests: access to the application container, the keystore stub for
 * @BeforeClass, a time-limited wait on a Flow, and a transaction factory with Benin defaults.
 */
package com.galriren.momoassistant.data

import androidx.test.core.app.ApplicationProvider
import com.galriren.momoassistant.TgaMomoApplication
import com.galriren.momoassistant.core.di.AppContainer
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** Le conteneur réel de l'application de test (une base neuve par test). */
internal fun container(): AppContainer =
    ApplicationProvider.getApplicationContext<TgaMomoApplication>().container

/** À appeler depuis @BeforeClass : l'Application (et RuntimeDevicePrefs) a besoin du Keystore. */
internal fun installKeyStore() = AndroidKeyStoreStub.install()

/**
 * Returns the first emission that matches predicate. After 5 s it throws the timeout exception
 * from withTimeout instead of hanging the test.
 */
internal suspend fun <T> Flow<T>.awaitFirst(predicate: (T) -> Boolean): T =
    withTimeout(5_000) { first(predicate) }

/**
 * Country and operator are always fixed. Status defaults to SUCCESS and createdAt to the current
 * time, so callers set only what a test varies.
 */
internal fun tx(
    type: TransactionType,
    amount: Double,
    phone: String = "",
    name: String = "",
    status: TransactionStatus = TransactionStatus.SUCCESS,
    createdAt: Long = System.currentTimeMillis(),
) = Transaction(
    country = Country.BENIN,
    operator = Operator.MTN,
    transactionType = type,
    amount = amount,
    phoneNumber = phone,
    contactName = name,
    status = status,
    createdAt = createdAt,
)
