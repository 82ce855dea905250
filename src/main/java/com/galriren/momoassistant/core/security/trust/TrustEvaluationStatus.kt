package com.galriren.momoassistant.core.security.trust

/** PARTIAL : au moins un détecteur a échoué. */
enum class TrustEvaluationStatus { SUCCESS, PARTIAL }

/** Niveau de confiance de l'appareil, déduit du score par la politique. */
enum class TrustLevel { TRUSTED, MODERATE, LOW, UNTRUSTED }
