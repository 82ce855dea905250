package com.galriren.momoassistant.domain.model

/**
 * Pays pris en compte par MomoAssistant.
 */
enum class Country(
    /** Libellé affiché à l'utilisateur. */
    val label: String,
    /** Code ISO 3166-1 alpha-2 (sert aussi au drapeau emoji). */
    val isoCode: String
) {
    /**
     * isoCode must be two uppercase ASCII letters. flagEmoji adds 127397 to each char, so 'G' (71)
     * becomes 127468, the regional indicator G, and "GH" renders as the Ghana flag.
     */
    GHANA(label = "Ghana", isoCode = "GH"),
    BENIN(label = "Bénin", isoCode = "BJ"),
    TOGO(label = "Togo", isoCode = "TG"),
    COTE_DIVOIRE(label = "Côte d'Ivoire", isoCode = "CI"),
    BURKINA_FASO(label = "Burkina Faso", isoCode = "BF");

    /** Drapeau emoji calculé depuis le code ISO (chaque lettre → indicateur régional). */
    val flagEmoji: String
        get() = isoCode
            .map { it.code + 127397 }
            .joinToString("") { String(Character.toChars(it)) }

    /**
     * Bornes de longueur du PIN du service mobile money de ce pays.
     */
    val pinLengthPolicy: PinLengthPolicy
        get() = when (this) {
            // Ghana : PIN à 4 chiffres → 4..4.
            GHANA -> PinLengthPolicy(minLength = 4, maxLength = 4)
            // Bénin : 4 à 5 chiffres.
            BENIN -> PinLengthPolicy(minLength = 4, maxLength = 5)
            // Togo / Côte d'Ivoire / Burkina Faso : PIN à 5 chiffres fixes.
            TOGO, COTE_DIVOIRE, BURKINA_FASO -> PinLengthPolicy(minLength = 5, maxLength = 5)
        }

    /** Devise de la zone XOF pour UEMOA, GHS pour le Ghana. */
    val currencyCode: String
        get() = when (this) {
            // Keep this in line with supportedCurrencies in CountryCapabilityRegistry, which also
            // gives GHS for Ghana and XOF for the others.
            GHANA -> "GHS"
            BENIN, TOGO, COTE_DIVOIRE, BURKINA_FASO -> "XOF"
        }

    /** Devise locale du pays, pour formater un montant. */
    val localCurrency: LocalCurrency
        get() = LocalCurrency(currencyCode)

    companion object {
        /** Pays agrégé par défaut (données non attribuées). */
        val DEFAULT_AGGREGATE: Country = GHANA
    }
}
