package com.galriren.momoassistant.presentation.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.galriren.momoassistant.core.theme.tgaBackground
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime

import kotlinx.coroutines.delay

/** Durée d'affichage de la marque avant de passer la main. */
private const val SPLASH_DURATION_MS = 1_200L

/**
 * Écran de marque affiché à chaque lancement ; il passe la main une seule fois. Le choix de
 * l'étape suivante revient à DeviceLoginViewModel.
 */
@Composable
fun SplashScreen(onNavigateToDeviceLogin: () -> Unit) {
    val onDone = rememberUpdatedState(onNavigateToDeviceLogin)
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        onDone.value()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(tgaBackground),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MoMo Assistant", color = tgaLime, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Text("Assistant des agents Mobile Money", color = tgaGray, style = MaterialTheme.typography.bodyMedium)
    }
}
