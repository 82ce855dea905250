package com.galriren.momoassistant.domain.model

/** Bornes inclusives de longueur du PIN mobile money. */
data class PinLengthPolicy(
    val minLength: Int,
    val maxLength: Int
) {
    operator fun contains(length: Int): Boolean = length in minLength..maxLength
}
