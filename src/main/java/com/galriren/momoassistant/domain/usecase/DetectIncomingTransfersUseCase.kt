package com.galriren.momoassistant.domain.usecase

import android.util.Log
import com.galriren.momoassistant.core.finance.balance.BalanceEngine
import com.galriren.momoassistant.core.sms.SmsEvidenceSource
import com.galriren.momoassistant.core.sms.SmsParserEngine
import com.galriren.momoassistant.core.sms.SmsScanWatermarkStore
import com.galriren.momoassistant.core.sms.computeIncrementalWindowStart
import com.galriren.momoassistant.data.local.prefs.LatestWalletBalancePrefs
import com.galriren.momoassistant.data.local.prefs.WalletBalanceSnapshotWriter
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.IncomingTransferEvent
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionOrigin
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.model.sms.ParsedSms
import com.galriren.momoassistant.domain.model.sms.toSmsParsedPayload
import com.galriren.momoassistant.domain.repository.IncomingTransferEventRepository
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.runtime.v2.RuntimeEventPublisher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Détecte les SMS « Transfer reçu » dans la fenêtre de scan, avec déduplication par
 * référence avant insertion. Écrit chaque nouvel entrant dans [IncomingTransferEventRepository]
 * et nourrit [BalanceEngine] avec le solde le plus récent.
 *
 * La fenêtre de scan est incrémentale, pilotée par [SmsScanWatermarkStore]
 * (cf. [computeIncrementalWindowStart]). La première synchro (watermark vide) reste bornée
 * à [DEFAULT_LOOKBACK_DAYS] jours. [forceFullRescan] contourne le watermark, voir
 * [detectRecent].
 */
class DetectIncomingTransfersUseCase(
    private val smsEvidenceReader: SmsEvidenceSource,
    private val incomingTransferEventRepository: IncomingTransferEventRepository,
    private val transactionRepository: TransactionRepository,
    private val latestWalletBalancePrefs: WalletBalanceSnapshotWriter,
    private val smsParserEngine: SmsParserEngine,
    private val balanceEngine: BalanceEngine,
    private val scanWatermarkStore: SmsScanWatermarkStore,
    private val runtimeEventPublisher: RuntimeEventPublisher,
    private val appVersion: String,
    private val networkProfileRepository: NetworkProfileRepository,
) : IncomingTransferDetectionTrigger {

    /**
     * Sync always uses the incremental window with the default 30-day lookback.
     */
    override suspend fun detectForSync(): DetectionSummary = detectRecent()

    data class DetectionSummary(
        val newEventsCount: Int,
        val candidatesScanned: Int,
    )

    /**
     * Sérialise la totalité de la détection (scan du lecteur de SMS + écritures en base).
     */
    private val detectMutex = Mutex()

    /**
     * Fenêtre incrémentale « depuis le dernier scan », avec un watermark de fin enregistré
     * uniquement après un scan terminé sans exception.
     *
     * [forceFullRescan] : ignore le watermark et relit entièrement la fenêtre
     * [lookbackDays].
     */
    suspend fun detectRecent(
        forceFullRescan: Boolean = false,
        lookbackDays: Long = DEFAULT_LOOKBACK_DAYS,
    ): DetectionSummary {
        // Captured once: it is both the window end and the watermark saved afterwards, so the next
        // scan's bounds follow on from this window's end.
        val now = System.currentTimeMillis()
        // The overlap is 30 × 60 × 1000 = 1,800,000 ms (30 minutes). SMS reread inside it are
        // deduplicated by reference in detect.
        val windowStart = computeIncrementalWindowStart(
            now = now,
            lastScanTimestampMillis = if (forceFullRescan) null else scanWatermarkStore.get(),
            lookbackDays = lookbackDays,
            overlapMs = WATERMARK_OVERLAP_MS,
        )
        // Lue avant le scan : sans la permission rien n'est lu, le watermark ne bouge pas.
        val canReadSms = smsEvidenceReader.hasPermission()
        val summary = detect(windowStart, now)
        // Une exception dans [detect] remonte avant cette ligne et annule l'écriture du watermark.
        if (canReadSms) scanWatermarkStore.save(now)
        return summary
    }

    /**
     * Vérifie la permission de lecture des SMS (sans la demander), parse chaque SMS de la
     * fenêtre, enregistre les transferts entrants et leurs transactions.
     *
     * Snapshot latest-wins : seuls les SMS parsés portant un solde sont considérés, et on
     * ne garde QUE celui avec l'horodatage le plus récent.
     */
    suspend fun detect(windowStart: Long, windowEnd: Long): DetectionSummary = detectMutex.withLock {
        if (!smsEvidenceReader.hasPermission()) {
            Log.d(TAG, "detect skipped: permission READ_SMS non accordée")
            // Both counts are zero because no SMS was read.
            return@withLock DetectionSummary(newEventsCount = 0, candidatesScanned = 0)
        }
        val records = smsEvidenceReader.querySmsInWindow(windowStart, windowEnd)
        Log.d(
            TAG,
            "detect(): fenêtre=$windowStart..$windowEnd candidatesScanned=${records.size}",
        )

        // Parsed SMS with neither type nor balance still stay in candidates; the branches below
        // only change the log line.
        val candidates = records.mapNotNull { record ->
            val parsed = smsParserEngine.parse(record)
            if (parsed == null) {
                Log.d(TAG, "SMS NON RECONNU par aucun parser : at=${record.timestampMillis} bodyPreview=\"${record.body.take(60)}\"")
            } else if (parsed.transactionType == null && parsed.balance == null) {
                Log.d(TAG, "SMS parsé mais SANS type ni solde exploitable : at=${record.timestampMillis} bodyPreview=\"${record.body.take(60)}\"")
            } else {
                Log.d(TAG, "SMS parsé : type=${parsed.transactionType} externalSubtype=${parsed.externalSubtype} amount=${parsed.amount} balance=${parsed.balance} at=${parsed.receivedAt}")
            }
            parsed
        }
        // Incoming transfers lacking amount, currency, sender or reference are dropped here and
        // never reach either repository.
        val parsedIncomingPairs = candidates
            .filter { it.transactionType == TransactionType.INCOMING_TRANSFER }
            .mapNotNull { incoming -> toIncomingTransferEvent(incoming)?.let { event -> incoming to event } }

        // Références déjà enregistrées : une transaction n'est créée que pour une référence nouvelle.
        val existing = transactionRepository.getByType(TransactionType.INCOMING_TRANSFER).first()
        // Mutable so the loop can add each new reference. A duplicate later in the same batch is
        // then caught too.
        val existingReferences = existing.map { it.reference }.toMutableSet()

        var insertedCount = 0
        for ((sms, event) in parsedIncomingPairs) {
            // The event insert is attempted for every pair whatever the reference set holds;
            // insertedCount follows only the repository's answer.
            val inserted = incomingTransferEventRepository.insert(event)
            if (inserted) insertedCount++
            if (existingReferences.add(event.smsReference)) {
                transactionRepository.insert(toTransaction(event, sms))
                runtimeEventPublisher.publish(
                    "SmsParsed",
                    1,
                    sms.toSmsParsedPayload(appVersion),
                )
            }
            Log.d(TAG, "amount=${event.amount}${event.currencyLabel} from=\"${event.senderName}\" balanceAfter=${event.balanceAfter} smsRef=${event.smsReference} inserted=$inserted")
        }
        // Any parsed SMS with a balance counts here, not only incoming transfers. On equal
        // receivedAt, maxByOrNull keeps the first one in candidates order.
        val newest = candidates.filter { it.balance != null }.maxByOrNull { it.receivedAt }
        // newest.balance is non-null below because the filter kept only candidates with a balance.
        if (newest != null) {
            Log.d(TAG, "solde estimé le plus récent : ${newest.balance}${newest.currency}")
            // N'écrase le solde enregistré que si ce SMS est plus récent que celui déjà stocké.
            latestWalletBalancePrefs.saveIfNewer(
                LatestWalletBalancePrefs.Snapshot(
                    balance = newest.balance!!,
                    smsTimestampMillis = newest.receivedAt,
                ),
            )
            // BalanceEngine gets the reading even when saveIfNewer kept an older stored snapshot.
            balanceEngine.recordSmsReading(newest)
        } else {
            Log.d(TAG, "aucun candidat avec solde exploitable dans la fenêtre — BalanceEngine non nourri")
        }
        // candidatesScanned counts raw SMS in the window, parsed or not.
        DetectionSummary(newEventsCount = insertedCount, candidatesScanned = records.size)
    }

    /**
     * Ne transforme un SMS parsé que s'il contient au minimum un montant, une devise,
     * un expéditeur et une référence. Le solde après transaction (`ParsedSms.balance`)
     * reste NULLABLE : un solde illisible n'empêche pas d'enregistrer le transfert.
     */
    private fun toIncomingTransferEvent(sms: ParsedSms): IncomingTransferEvent? {
        val amount = sms.amount ?: return null
        val currency = sms.currency ?: return null
        val sender = sms.sender ?: return null
        val reference = sms.reference ?: return null
        return IncomingTransferEvent(
            amount = amount,
            currencyLabel = currency,
            senderName = sender,
            senderPhone = sms.senderPhone,
            balanceAfter = sms.balance,
            smsReference = reference,
            smsTimestampMillis = sms.receivedAt,
        )
    }

    /**
     * Produit l'entrée d'historique unifié ([Transaction]) d'un transfert entrant.
     *
     * `phoneNumber` reçoit le numéro de l'expéditeur (vide s'il est absent).
     */
    private suspend fun toTransaction(
        event: IncomingTransferEvent,
        parsedSms: ParsedSms,
    ): Transaction {
        // Pays déduit de la devise portée par le SMS.
        val country = if (event.currencyLabel == "GHS") Country.GHANA else Country.BENIN
        // Any currency label other than "GHS", unknown ones included, gives BENIN. The operator is
        // always MTN; detectedOperator only picks the network profile.
        return Transaction(
            phoneNumber = event.senderPhone ?: "",
            contactName = event.senderName,
            country = country,
            operator = Operator.MTN,
            transactionType = TransactionType.INCOMING_TRANSFER,
            amount = event.amount,
            reference = event.smsReference,
            status = TransactionStatus.SUCCESS,
            createdAt = event.smsTimestampMillis,
            resultMessage = buildResultMessage(event, country),
            origin = TransactionOrigin.SMS_DETECTED,
            // Profil réseau correspondant à l'opérateur lu sur le SMS, null si aucun.
            networkProfileId = resolveNetworkProfileId(country, parsedSms.detectedOperator),
        )
    }

    /**
     * Rattache l'entrant au premier profil réseau actif correspondant au pays et à
     * l'opérateur lus sur le SMS. Aucun opérateur ou aucun profil → null.
     */
    private suspend fun resolveNetworkProfileId(
        country: Country,
        operator: Operator?,
    ): Long? {
        if (operator == null) return null
        val profiles = networkProfileRepository.getAll().first()
        // The first match in getAll() order wins when several enabled profiles share country and
        // operator.
        return profiles.firstOrNull {
            it.isEnabled && it.country == country && it.matchedOperator() == operator
        }?.id
    }

    private companion object {
        const val TAG = "TgaIncomingTransfer"

        /** Ancienneté maximale scannée quand aucun watermark n'est enregistré ou lors d'un
         *  rescan complet (cf. [computeIncrementalWindowStart]). */
        const val DEFAULT_LOOKBACK_DAYS = 30L

        /** Recouvrement de sécurité sous le watermark précédent : couvre un SMS livré
         *  juste après le passage précédent mais daté juste avant lui. */
        const val WATERMARK_OVERLAP_MS = 30L * 60 * 1000
    }
}

internal fun buildResultMessage(event: IncomingTransferEvent, country: Country): String {
    // The amount is formatted with the country's local currency, not with event.currencyLabel.
    val amountPart = country.localCurrency.format(event.amount)
    return "Reçu $amountPart de ${event.senderName}"
}
