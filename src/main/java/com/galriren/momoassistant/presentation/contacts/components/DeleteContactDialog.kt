/*
 * Shows a Material 3 alert dialog asking the user to confirm deleting a named contact, with a
 * red-tinted confirm button and a cancel text button. It holds no state of its own: the caller
 * decides when it is shown and reacts through the two callbacks.
 */
package com.galriren.momoassistant.presentation.contacts.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.galriren.momoassistant.R
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaGray

/**
 * Deletion confirmation dialog.
 */
@Composable
fun DeleteContactDialog(
    contactName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside, the back gesture and the Cancel button all go to onDismiss, so onConfirm is
    // the only path to deletion. The contact name fills the format argument of the message string,
    // and the icon's null content description keeps screen readers from announcing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = Icons.Default.DeleteOutline,
                contentDescription = null,
                tint = tgaGray,
            )
        },
        title = { Text(stringResource(R.string.contacts_delete_confirm_title)) },
        text = { Text(stringResource(R.string.contacts_delete_confirm_message, contactName), color = tgaGray, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = tgaRedLight),
            ) { Text(stringResource(R.string.contacts_delete_action)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}
