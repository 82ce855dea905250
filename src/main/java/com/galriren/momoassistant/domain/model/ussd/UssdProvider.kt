package com.galriren.momoassistant.domain.model.ussd

import com.galriren.momoassistant.domain.model.Country

/** Identifie un catalogue : pays, opérateur (hotline) et code court de base (ex. `*880#`). */
data class UssdProvider(
    val country: Country,
    val hotline: String,
    val baseCode: String
)
