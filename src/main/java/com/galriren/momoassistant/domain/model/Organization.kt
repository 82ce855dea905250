package com.galriren.momoassistant.domain.model

/** Réseau d'agents (tenant). Son code préfixe chaque référence de transaction. */
data class Organization(
    val id: Long = 0,
    val name: String,
    val organizationCode: String = "",
    val status: String = "ACTIVE",
    val logoUri: String? = null,
    val primaryCountry: Country? = null,
    val secondaryCountry: Country? = null,
    val createdAt: Long = System.currentTimeMillis()
)
