package com.galriren.momoassistant.domain.model.security

/** Code d'accès agent configuré ou non pour un utilisateur. */
enum class AgentAccessPinStatus { CONFIGURED, NOT_CONFIGURED }
