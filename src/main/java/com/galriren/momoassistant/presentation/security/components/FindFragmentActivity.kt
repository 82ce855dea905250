package com.galriren.momoassistant.presentation.security.components

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/** Remonte la chaîne des ContextWrapper jusqu'à la FragmentActivity hôte (BiometricPrompt). */
fun Context.findFragmentActivity(): FragmentActivity {
    var current: Context = this
    while (true) {
        if (current is FragmentActivity) return current
        current = (current as? ContextWrapper)?.baseContext
            ?: throw IllegalStateException("Aucune FragmentActivity dans ce contexte")
    }
}
