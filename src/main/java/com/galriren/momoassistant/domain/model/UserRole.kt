package com.galriren.momoassistant.domain.model

/** Rôle d'un utilisateur ; stocké par nom. */
enum class UserRole {
    AGENT
}
