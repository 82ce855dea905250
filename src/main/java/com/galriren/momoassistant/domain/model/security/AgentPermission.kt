package com.galriren.momoassistant.domain.model.security

/** Permissions d'un agent (l'écran les liste dans cet ordre). */
enum class AgentPermission {
    CAN_TRANSFER,
    CAN_VIEW_BALANCE,
    CAN_BUY_AIRTIME,
    CAN_MANAGE_SIMS,
    CAN_VIEW_REPORTS,
    CAN_MANAGE_AGENTS,
}
