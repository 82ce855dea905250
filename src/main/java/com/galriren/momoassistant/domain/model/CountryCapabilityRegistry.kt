package com.galriren.momoassistant.domain.model

/**
 * Registre des capacités par pays : point d'accès unique au modèle
 * partagé. Une fiche est livrée pour chaque [Country].
 */
object CountryCapabilityRegistry {

    // --- Ghana. ---
    val GHANA: CountryCapability = CountryCapability(
        country = Country.GHANA,

        // Ops MVP d'un pays opéré (transfert, paiement, retrait, solde, airtime).
        supportsTransfer = true,
        supportsMerchantPayment = true,
        supportsCashOut = true,
        supportsBalance = true,
        supportsAirtime = true,
        supportsCashIn = true,
        supportsCommissionCheck = true,
        supportsReference = true,

        maxPhoneLength = 10,

        // PIN marchand non requis.
        requiresMerchantPin = false,

        supportedCurrencies = setOf("GHS")
    )

    // --- Bénin. ---
    val BENIN: CountryCapability = CountryCapability(
        country = Country.BENIN,

        // Ops MVP d'un pays opéré.
        supportsTransfer = true,
        supportsMerchantPayment = true,
        supportsCashOut = true,
        supportsBalance = true,
        supportsAirtime = true,
        supportsCashIn = true,
        supportsCommissionCheck = true,
        supportsReference = false,

        maxPhoneLength = 10,

        // PIN marchand non requis.
        requiresMerchantPin = false,

        supportedCurrencies = setOf("XOF")
    )

    // --- Togo. ---
    val TOGO: CountryCapability = CountryCapability(
        country = Country.TOGO,
        supportsTransfer = true,
        supportsMerchantPayment = true,
        supportsCashOut = true,
        supportsBalance = true,
        supportsAirtime = true,
        supportsCashIn = false,
        supportsCommissionCheck = false,
        supportsReference = false,
        maxPhoneLength = 8,
        supportedCurrencies = setOf("XOF")
    )

    // --- Côte d'Ivoire. ---
    val COTE_DIVOIRE: CountryCapability = CountryCapability(
        country = Country.COTE_DIVOIRE,
        supportsTransfer = true,
        supportsMerchantPayment = true,
        supportsCashOut = true,
        supportsBalance = true,
        supportsAirtime = true,
        supportsCashIn = false,
        supportsCommissionCheck = false,
        supportsReference = false,
        maxPhoneLength = 10,
        supportedCurrencies = setOf("XOF")
    )

    // --- Burkina Faso. ---
    val BURKINA_FASO: CountryCapability = CountryCapability(
        country = Country.BURKINA_FASO,
        supportsTransfer = true,
        supportsMerchantPayment = true,
        supportsCashOut = true,
        supportsBalance = true,
        supportsAirtime = true,
        supportsCashIn = false,
        supportsCommissionCheck = false,
        supportsReference = false,
        maxPhoneLength = 8,
        supportedCurrencies = setOf("XOF")
    )

    /**
     * This map must stay below the five fiches. Object properties initialize in declaration order,
     * so if it were placed above them it would hold null values.
     */
    private val capabilitiesByCountry: Map<Country, CountryCapability> = mapOf(
        Country.GHANA to GHANA,
        Country.BENIN to BENIN,
        Country.TOGO to TOGO,
        Country.COTE_DIVOIRE to COTE_DIVOIRE,
        Country.BURKINA_FASO to BURKINA_FASO
    )

    /**
     * Capacité associée à [country] : jamais de `null` silencieux. Un pays
     * sans fiche ici provoque une [IllegalArgumentException].
     */
    fun get(country: Country): CountryCapability = capabilitiesByCountry[country]
        ?: throw IllegalArgumentException("Capacité non enregistrée pour le pays : ${country.name}")

    /** Toutes les capacités, de toutes les fiches connues. */
    fun getAll(): Collection<CountryCapability> = capabilitiesByCountry.values
}
