package com.galriren.momoassistant.domain.model.security

/** PIN de transaction enregistré ou non pour un profil wallet. */
enum class PinVaultStatus { CONFIGURED, NOT_CONFIGURED }
