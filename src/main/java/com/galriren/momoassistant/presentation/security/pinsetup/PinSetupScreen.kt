package com.galriren.momoassistant.presentation.security.pinsetup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.presentation.security.components.findFragmentActivity

/** Saisie du PIN Mobile Money d'un portefeuille ; la biométrie protège son enregistrement. */
@Composable
fun PinSetupScreen(
    onSuccess: () -> Unit,
    onBack: () -> Unit,
    viewModel: PinSetupViewModel,
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    LaunchedEffect(state.isDone) { if (state.isDone) onSuccess() }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = tgaWhite) }
            Text("PIN Mobile Money", style = MaterialTheme.typography.titleLarge, color = tgaWhite)
        }
        if (state.wallets.isEmpty()) Text("Aucun portefeuille actif.", color = tgaGray)
        state.wallets.forEach { wallet ->
            FilterChip(
                selected = state.selected?.id == wallet.id,
                onClick = { viewModel.onWalletSelected(wallet) },
                label = { Text("${wallet.profile.country.flagEmoji} ${wallet.profile.name}" + if (wallet.hasPin) " ✓" else "") },
            )
        }
        state.selected?.let { wallet ->
            val policy = wallet.profile.country.pinLengthPolicy
            OutlinedTextField(
                value = state.pin,
                onValueChange = viewModel::onPinChanged,
                label = { Text("PIN (${policy.minLength}–${policy.maxLength} chiffres)") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        state.error?.let { Text(it, color = tgaRedLight) }
        if (state.keyInvalidated) Text("La clé sécurisée a été réinitialisée : saisissez de nouveau le PIN.", color = tgaGray)
        if (state.isSubmitting) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = { viewModel.submit(context.findFragmentActivity()) },
                enabled = state.selected != null && state.pin.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Enregistrer le PIN") }
        }
    }
}
