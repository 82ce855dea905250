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
        return prefs.getString(key(profile, type), null)?.toDoubleOrNull()
    }

    /** null retire le seuil. */
    fun setThreshold(profile: NetworkProfile, type: TransactionType, threshold: Double?) {
        val editor = prefs.edit()
        if (threshold == null) editor.remove(key(profile, type)) else editor.putString(key(profile, type), threshold.toString())
        editor.apply()
    }

    private fun key(profile: NetworkProfile, type: TransactionType) = "threshold_${profile.id}_${type.name}"
}
