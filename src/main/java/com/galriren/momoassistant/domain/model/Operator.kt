package com.galriren.momoassistant.domain.model

/**
 * Opérateurs supportés, avec leur libellé affiché.
 */
enum class Operator(val label: String) {
    /**
     * Entries hold only a display label, and nothing here links an operator to a Country.
     */
    MTN("MTN Mobile Money"),
    MOOV("Moov Money"),
    TELECEL("Telecel Cash"),
    CELTIS("Celtiis Bénin"),
}
