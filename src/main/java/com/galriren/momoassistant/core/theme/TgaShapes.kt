/*
 * Shared rounded-corner shapes: card radii of 20, 16 and 12 dp, and a pill with 50 percent
 * corners.
 */
package com.galriren.momoassistant.core.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object TgaShapes {
    val cardLarge = RoundedCornerShape(20.dp)
    val cardMedium = RoundedCornerShape(16.dp)
    val cardSmall = RoundedCornerShape(12.dp)
    val pill = RoundedCornerShape(50)
}
