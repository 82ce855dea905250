/*
 * Draws the star on a network profile card as one Material icon. Only its shape reflects whether
 * the profile is the default for the next use; the tint and accessibility label stay the same.
 */
package com.galriren.momoassistant.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galriren.momoassistant.R
import com.galriren.momoassistant.core.theme.tgaLime

/**
 * Star icon of a network profile card: filled when [isDefaultForNext] is set, outlined otherwise.
 */
@Composable
internal fun NetworkProfileStarIcon(isDefaultForNext: Boolean) {
  // contentDescription uses the same set-default string in both states, so an accessibility label
  // alone does not tell the filled star from the outlined one.
  Icon(
    imageVector = if (isDefaultForNext) Icons.Filled.Star else Icons.Outlined.StarBorder,
    contentDescription = stringResource(R.string.networks_set_default),
    tint = tgaLime,
  )
}
