package com.galriren.momoassistant.domain.model

/** Emplacement SIM physique : SIM_1 = index 0, SIM_2 = index 1. */
enum class SimSlot {
    SIM_1,
    SIM_2
}
