package com.galriren.momoassistant.domain.usecase

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.CountryCapabilityRegistry

/** Règles de saisie partagées par le formulaire et l'onboarding. */
object TransactionValidator {

    /** Chiffres seulement, de [MIN_PHONE_LENGTH] à la longueur max du pays. */
    fun isPhoneNumberValid(phoneNumber: String, country: Country): Boolean {
        val maxLength = CountryCapabilityRegistry.get(country).maxPhoneLength
        return phoneNumber.length in MIN_PHONE_LENGTH..maxLength && phoneNumber.all { it in '0'..'9' }
    }

    /** Code déjà nettoyé (trim + majuscules) : 2 à 10 lettres A-Z ou chiffres, préfixe de référence. */
    fun isOrganizationCodeValid(code: String): Boolean = ORGANIZATION_CODE_REGEX.matches(code)

    private const val MIN_PHONE_LENGTH = 8
    private val ORGANIZATION_CODE_REGEX = Regex("^[A-Z0-9]{2,10}$")
}
