package com.galriren.momoassistant.domain.model

/** Persona d'un contact. */
enum class ContactType {
    CLIENT,
    AGENT,
    MERCHANT
}
