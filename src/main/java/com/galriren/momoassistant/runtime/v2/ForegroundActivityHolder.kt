package com.galriren.momoassistant.runtime.v2

import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

/** Activité au premier plan (posée par MainActivity en onResume, effacée en onPause), tenue faiblement. */
class ForegroundActivityHolder {
    @Volatile private var ref: WeakReference<FragmentActivity>? = null

    var current: FragmentActivity?
        get() = ref?.get()
        set(value) {
            ref = value?.let { WeakReference(it) }
        }
}
