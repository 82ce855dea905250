package com.galriren.momoassistant.core.security

/** Efface un PIN en mémoire (écrasement en place ; sans effet sur un tableau déjà effacé). */
object SecurePinEraser {
    fun wipe(pin: CharArray) {
        pin.fill('\u0000')
    }
}
