package com.galriren.momoassistant.core.di

/** Référence vers `wakeMainActivity` passée au coordinateur d'exécution des jobs. */
internal fun wakeMainActivityCallback(container: AppContainer): () -> Unit =
    container::wakeMainActivity
