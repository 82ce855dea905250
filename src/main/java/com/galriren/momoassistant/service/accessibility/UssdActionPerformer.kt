/*
 * Wraps the two Accessibility actions the USSD flow performs on a dialog node: filling a field
 * with ACTION_SET_TEXT and clicking. Each method returns the boolean from performAction, so false
 * means the node did not accept the action. setPin consumes its array, so callers must not reuse
 * it afterwards.
 */
package com.galriren.momoassistant.service.accessibility

import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.galriren.momoassistant.core.security.SecurePinEraser
import java.nio.CharBuffer

/** Actions Accessibility sur un nœud : saisie et clic. */
class UssdActionPerformer {

    fun setText(node: AccessibilityNodeInfo, value: String): Boolean = node.performAction(
        AccessibilityNodeInfo.ACTION_SET_TEXT,
        Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value)
        },
    )

    /** Saisit le PIN sans passer par une String, puis efface le tableau. */
    fun setPin(node: AccessibilityNodeInfo, pin: CharArray): Boolean = try {
        node.performAction(
            AccessibilityNodeInfo.ACTION_SET_TEXT,
            Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, CharBuffer.wrap(pin))
            },
        )
    } finally {
        // Sits in finally so the array is wiped even when performAction throws. CharBuffer.wrap
        // shares the array rather than copying it, so the wrapped value is wiped as well.
        SecurePinEraser.wipe(pin)
    }

    fun click(node: AccessibilityNodeInfo): Boolean =
        node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
}
