/*
 * Holds two composable lambdas as values so screens can pass them straight into slots: a white
 * back-arrow icon for a navigation button and a gray semi-bold header for the permissions list.
 */
package com.galriren.momoassistant.presentation.permissions

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaWhite

internal val NavigationIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Retour",
            tint = tgaWhite
        )
    }

/**
 * The LazyItemScope receiver means this can only run inside a lazy list item block, for example as
 * the content of item(content = PermissionsSectionTitle).
 */
internal val PermissionsSectionTitle: @Composable LazyItemScope.() -> Unit =
    @Composable {
        Text(
            "Droits accordés à cet agent",
            style = MaterialTheme.typography.labelMedium,
            color = tgaGray,
            fontWeight = FontWeight.SemiBold
        )
        // Leaves a 4dp gap between the header text and the next list item.
        Spacer(Modifier.height(4.dp))
    }
