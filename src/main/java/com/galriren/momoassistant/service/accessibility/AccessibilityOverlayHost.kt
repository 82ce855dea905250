package com.galriren.momoassistant.service.accessibility

import android.view.View
import android.view.WindowManager

/**
 * Permet d'afficher une vue au-dessus du dialog USSD via le WindowManager du service
 * Accessibility (TYPE_ACCESSIBILITY_OVERLAY, sans permission d'overlay).
 */
interface AccessibilityOverlayHost {
    fun addOverlayView(view: View, params: WindowManager.LayoutParams)
    fun removeOverlayView(view: View)
}
