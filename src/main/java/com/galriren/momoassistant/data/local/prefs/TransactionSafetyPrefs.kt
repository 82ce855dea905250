package com.galriren.momoassistant.data.local.prefs

import android.content.Context
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.TransactionType

/**
 * Seuil d'alerte « montant élevé » par profil et type ; null = pas d'alerte.
 */
class TransactionSafetyPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("transaction_safety_prefs", Context.MODE_PRIVATE)

    fun getThreshold(profile: NetworkProfile, type: TransactionType): Double? {
        val key = key(profile, type)
        return if (prefs.contains(key)) prefs.getFloat(key, 0f).toDouble() else null
    }

    /** null retire le seuil. */
    fun setThreshold(profile: NetworkProfile, type: TransactionType, threshold: Double?) {
        val editor = prefs.edit()
        if (threshold == null) editor.remove(key(profile, type)) else editor.putFloat(key(profile, type), threshold.toFloat())
        editor.apply()
    }

    private fun key(profile: NetworkProfile, type: TransactionType) = "threshold_${profile.id}_${type.name}"
}
