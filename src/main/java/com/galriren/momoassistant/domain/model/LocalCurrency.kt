package com.galriren.momoassistant.domain.model

import com.galriren.momoassistant.core.utils.toCurrencyFormat

/** Devise d'un pays ; [format] donne par exemple "52,100.50 XOF". */
data class LocalCurrency(val code: String) {
    fun format(amount: Double): String = amount.toCurrencyFormat(code)
}
