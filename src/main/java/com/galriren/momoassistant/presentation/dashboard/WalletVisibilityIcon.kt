/*
 * Draws the gray eye icon used to toggle wallet balance visibility.
 */
package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galriren.momoassistant.R
import com.galriren.momoassistant.core.theme.tgaGray

@Composable
internal fun WalletVisibilityIcon(
    hidden: Boolean,
) {
    // Shows the crossed-out eye when hidden is true and the open eye otherwise; the content
    // description is the same toggle label in both states.
    Icon(
        imageVector = if (hidden) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = stringResource(R.string.dash_toggle_balance_visibility),
        tint = tgaGray,
    )
}
