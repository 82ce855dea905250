package com.galriren.momoassistant.core.utils

/** Fraîcheur d'un solde vérifié : il y a N s, il y a N min, ou date "dd/MM HH:mm". */
sealed class RelativeVerified {
    data class SecondsAgo(val seconds: Int) : RelativeVerified()
    data class MinutesAgo(val minutes: Int) : RelativeVerified()
    data class Absolute(val formatted: String) : RelativeVerified()
}
