package com.galriren.momoassistant.presentation.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.galriren.momoassistant.core.theme.TgaShapes
import com.galriren.momoassistant.core.theme.tgaGray
import com.galriren.momoassistant.core.theme.tgaLime
import com.galriren.momoassistant.core.theme.tgaRedLight
import com.galriren.momoassistant.core.theme.tgaSurface
import com.galriren.momoassistant.core.theme.tgaWhite
import com.galriren.momoassistant.core.theme.tgaYellow
import com.galriren.momoassistant.core.utils.RelativeVerified
import com.galriren.momoassistant.core.utils.toCurrencyFormat
import com.galriren.momoassistant.core.utils.toRelativeVerified
import com.galriren.momoassistant.core.utils.toShortDateTime
import com.galriren.momoassistant.core.utils.toTransactionLabel
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.presentation.components.LocalPrivacyMode
import com.galriren.momoassistant.presentation.components.SectionLabel
import com.galriren.momoassistant.presentation.i18n.localizedLabel

import kotlinx.coroutines.flow.distinctUntilChanged

/** Tableau de bord : les éléments *Item.kt composés dans une seule liste. */
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onNavigateToTransactionForm: (TransactionType) -> Unit,
    onNavigateToTransactionHistory: () -> Unit,
    onTransactionClick: (Transaction) -> Unit,
    onNavigateToAgent: () -> Unit,
    onNavigateToDeviceTrustDetail: () -> Unit,
    onNavigateToNetworkProfiles: () -> Unit,
) {
    val uiState = viewModel.uiState.collectAsState()
    val trustReport by viewModel.deviceTrustReport.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.onResume()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AccessibilityObserverDisposable(lifecycleOwner, observer)
    }

    val header = DashboardHeaderItem(uiState)
    val greeting = DashboardGreetingItem(uiState)
    val pager = WalletPagerItem(viewModel, onNavigateToTransactionForm, onNavigateToNetworkProfiles, uiState)
    val migration = GatewayMigrationItem(viewModel, uiState)
    val status = AccessibilityStatusItem(uiState)
    val quickActions = QuickActionsItem(onNavigateToTransactionForm, onNavigateToAgent)
    val recent = RecentTransactionsItem(onTransactionClick, uiState)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { header(this) }
        item { greeting(this) }
        item { pager(this) }
        item { TodaySummary(uiState.value, onNavigateToTransactionHistory) }
        if (uiState.value.gatewayMigrationAvailable) item { migration(this) }
        trustReport?.let { report -> item { DeviceTrustItemContent(report, viewModel, onNavigateToDeviceTrustDetail) } }
        item { status(this) }
        item { quickActions(this) }
        item { recent(this) }
    }
}

@Composable
private fun TodaySummary(state: DashboardUiState, onOpenHistory: () -> Unit) {
    val privacy = LocalPrivacyMode.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onOpenHistory),
        shape = TgaShapes.cardMedium,
        colors = CardDefaults.cardColors(containerColor = tgaSurface),
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text("Aujourd'hui", color = tgaGray)
                Text(state.transactionsToday.toTransactionLabel(), color = tgaWhite, fontWeight = FontWeight.Bold)
                Text("Volume : " + if (privacy) "•••" else state.volumeToday.toLong().toString(), color = tgaWhite)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${state.successCount} réussie(s)", color = tgaLime)
                Text("${state.pendingCount} en attente", color = tgaYellow)
                Text("${state.failedCount} échouée(s)", color = tgaRedLight)
            }
        }
    }
}

@Composable
fun TgaHeader(agentName: String) {
    Text(
        agentName,
        color = tgaWhite,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}

@Composable
fun DashboardGreeting(agentFirstName: String?, modifier: Modifier) {
    Text(
        if (agentFirstName.isNullOrBlank()) "Bonjour !" else "Bonjour, $agentFirstName !",
        color = tgaGray,
        style = MaterialTheme.typography.bodyLarge,
        modifier = modifier,
    )
}

/** Carrousel des portefeuilles ; signale le portefeuille affiché une fois la page posée. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WalletPager(
    wallets: List<DashboardWalletUiState>,
    initialFocusedProfileId: Long?,
    onWalletPageSettled: (Long) -> Unit,
    onBalanceCheck: () -> Unit,
    onCommissionCheck: () -> Unit,
    onNavigateToNetworkProfiles: () -> Unit,
    privacyMode: Boolean,
    onTogglePrivacyMode: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (wallets.isEmpty()) {
        Card(
            modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = TgaShapes.cardLarge,
            colors = CardDefaults.cardColors(containerColor = tgaSurface),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("Aucun portefeuille actif", color = tgaWhite, fontWeight = FontWeight.Bold)
                TextButton(onClick = onNavigateToNetworkProfiles) { Text("Configurer les profils réseau") }
            }
        }
        return
    }
    val initialPage = wallets.indexOfFirst { it.profileId == initialFocusedProfileId }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = initialPage) { wallets.size }
    LaunchedEffect(pagerState, wallets) {
        snapshotFlow { pagerState.settledPage }.distinctUntilChanged().collect { page ->
            wallets.getOrNull(page)?.let { onWalletPageSettled(it.profileId) }
        }
    }
    HorizontalPager(state = pagerState, modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp)) { page ->
        val wallet = wallets[page]
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            shape = TgaShapes.cardLarge,
            colors = CardDefaults.cardColors(containerColor = tgaSurface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${wallet.countryFlag} ${wallet.name}", color = tgaWhite, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onTogglePrivacyMode) { WalletVisibilityIcon(hidden = privacyMode) }
                }
                Text(
                    when {
                        privacyMode -> "•••••"
                        wallet.balance == null -> "Solde inconnu"
                        else -> wallet.balance.toCurrencyFormat(wallet.currencyCode)
                    },
                    color = tgaLime,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                wallet.verifiedAtMillis?.let { verifiedAt ->
                    Text(
                        when (val relative = verifiedAt.toRelativeVerified()) {
                            is RelativeVerified.SecondsAgo -> "Vérifié il y a ${relative.seconds} s"
                            is RelativeVerified.MinutesAgo -> "Vérifié il y a ${relative.minutes} min"
                            is RelativeVerified.Absolute -> "Vérifié le ${relative.formatted}"
                        },
                        color = tgaGray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    listOfNotNull(wallet.operatorLabel, wallet.simLabel, if (wallet.hasPin) "PIN configuré" else "PIN non configuré")
                        .joinToString(" · "),
                    color = tgaGray,
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onBalanceCheck) { Text(TransactionType.BALANCE_CHECK.localizedLabel()) }
                    OutlinedButton(onClick = onCommissionCheck) { Text(TransactionType.COMMISSION_CHECK.localizedLabel()) }
                }
            }
        }
    }
}

@Composable
fun GatewayMigrationBanner(inProgress: Boolean, error: String?, onMigrate: () -> Unit, modifier: Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = TgaShapes.cardMedium,
        colors = CardDefaults.cardColors(containerColor = tgaSurface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Mise à jour de la sécurité des PIN", color = tgaYellow, fontWeight = FontWeight.Bold)
            Text("Les PIN Mobile Money passent sur la nouvelle clé sécurisée ; ils devront être saisis de nouveau.", color = tgaGray)
            error?.let { Text(it, color = tgaRedLight) }
            if (inProgress) CircularProgressIndicator() else Button(onClick = onMigrate) { Text("Migrer maintenant") }
        }
    }
}

@Composable
fun AccessibilityStatusSection(pinVerified: Boolean, simReady: Boolean, modifier: Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(if (pinVerified) "✓ PIN prêt" else "✗ PIN à configurer", color = if (pinVerified) tgaLime else tgaRedLight)
        Text(if (simReady) "✓ SIM détectée" else "✗ Aucune SIM", color = if (simReady) tgaLime else tgaRedLight)
    }
}

/** Raccourcis vers le formulaire pour chaque type d'opération, et les outils agent. */
private val quickActionTypes = listOf(
    TransactionType.CASH_IN, TransactionType.CASH_OUT, TransactionType.MONEY_TRANSFER,
    TransactionType.AIRTIME_TRANSFER, TransactionType.AGENT_PAYMENT, TransactionType.MERCHANT_PAYMENT,
)

@Composable
fun QuickActionsSection(modifier: Modifier, onQuickAction: (TransactionType) -> Unit, onOpenAgentTools: () -> Unit) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("Actions rapides", Modifier.padding(0.dp))
        quickActionTypes.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { type ->
                    Button(onClick = { onQuickAction(type) }, modifier = Modifier.weight(1f)) { Text(type.localizedLabel()) }
                }
            }
        }
        OutlinedButton(onClick = onOpenAgentTools, modifier = Modifier.fillMaxWidth()) { Text("Outils agent") }
    }
}

@Composable
fun RecentTransactionsSection(transactions: List<Transaction>, modifier: Modifier, onRepeatTransaction: (Transaction) -> Unit) {
    val privacy = LocalPrivacyMode.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionLabel("Transactions récentes", Modifier.padding(0.dp))
        if (transactions.isEmpty()) Text("Aucune transaction pour le moment.", color = tgaGray)
        transactions.forEach { tx ->
            Row(
                Modifier.fillMaxWidth().clickable { onRepeatTransaction(tx) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(tx.transactionType.localizedLabel(), color = tgaWhite)
                    Text("${tx.status.localizedLabel()} · ${tx.createdAt.toShortDateTime()}", color = tgaGray, style = MaterialTheme.typography.bodySmall)
                }
                Text(if (privacy) "•••" else tx.amount.toCurrencyFormat(tx.country.currencyCode), color = tgaWhite)
            }
        }
    }
}
