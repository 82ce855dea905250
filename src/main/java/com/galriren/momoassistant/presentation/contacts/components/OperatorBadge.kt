/*
 * Renders a small rounded text badge naming a contact's mobile operator, with colours chosen per
 * operator by two private when-mappings. A null operator falls back to a localized unknown label
 * with dark text on light grey.
 */
package com.galriren.momoassistant.presentation.contacts.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galriren.momoassistant.R
import com.galriren.momoassistant.core.theme.tgaDark
import com.galriren.momoassistant.core.theme.tgaLightGray
import com.galriren.momoassistant.core.theme.tgaYellow
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.presentation.i18n.localizedLabel

// Operator colours
private fun operatorBackground(operator: Operator): Color = when (operator) {
    // MTN alone gets the yellow background; the other three share light grey.
    Operator.MTN     -> tgaYellow
    Operator.MOOV    -> tgaLightGray
    Operator.TELECEL -> tgaLightGray
    Operator.CELTIS  -> tgaLightGray
}

/**
 * Every operator maps to the same dark text colour. Because these when expressions have no else
 * branch, a new Operator case fails to compile until both mappings handle it.
 */
private fun operatorForeground(operator: Operator): Color = when (operator) {
    Operator.MTN     -> tgaDark
    Operator.MOOV    -> tgaDark
    Operator.TELECEL -> tgaDark
    Operator.CELTIS  -> tgaDark
}

/**
 * Small rounded badge showing the mobile operator for a contact.
 */
@Composable
fun OperatorBadge(operator: Operator?, modifier: Modifier = Modifier) {
    // Background is applied before padding, so the colour and 4dp corners cover the padded area
    // around the text. Swapping the order would colour only the text bounds.
    Text(
        text = operator?.localizedLabel() ?: stringResource(R.string.contacts_unknown),
        color = if (operator != null) operatorForeground(operator) else tgaDark,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .background(
                color = if (operator != null) operatorBackground(operator)
                        else tgaLightGray,
                shape = RoundedCornerShape(4.dp),
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
