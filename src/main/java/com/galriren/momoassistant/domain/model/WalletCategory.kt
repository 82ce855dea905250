package com.galriren.momoassistant.domain.model

/** Nature du portefeuille. */
enum class WalletCategory {
    AGENT,
    MERCHANT
}
