package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.ConfirmationParser
import com.galriren.momoassistant.core.utils.extractRecipientName

/** Nom du bénéficiaire sur l'écran de confirmation MTN ([countryIsoCode] "GH" ou "BJ"). */
class MtnConfirmationParser(private val countryIsoCode: String) : ConfirmationParser {
    override fun extractRecipientName(screenText: String): String? =
        screenText.extractRecipientName(countryIsoCode)
}
