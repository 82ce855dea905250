package com.galriren.momoassistant.domain.usecase

import android.util.Log

import com.galriren.momoassistant.core.sms.computeIncrementalWindowStart
import com.galriren.momoassistant.core.sms.SmsEvidenceSource
import com.galriren.momoassistant.core.sms.SmsParserEngine
import com.galriren.momoassistant.core.sms.SmsScanWatermarkStore
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.matchedOperator
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionOrigin
import com.galriren.momoassistant.domain.model.TransactionStatus
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.sms.ParsedSms
import com.galriren.momoassistant.domain.model.sms.toSmsParsedPayload
import com.galriren.momoassistant.domain.model.sms.toTransactionType
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.TransactionRepository
import com.galriren.momoassistant.runtime.v2.RuntimeEventPublisher

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.math.abs

/**
 * Détecte les transactions **externes** à partir des reçus SMS.
 * Implémentation de [ExternalTransactionDetectionTrigger].
 *
 * Flux :
 * 1. Lit la source SMS (`core/sms`).
 * 2. Pour chaque SMS, parse via [SmsParserEngine] (retourne `null` si non MoMo).
 * 3. Filtre `parsed.type == EXTERNAL_TRANSACTION`.
 * 4. Dédup par référence contre la base existante + les transactions créées
 *    pendant cette itération, puis ignore les SMS déjà revendiqués par une
 *    transaction in-app.
 * 5. Persiste chaque nouveau SMS en `Transaction(type = EXTERNAL_TRANSACTION,
 *    origin = SMS_DETECTED, externalSubtype = parsed.externalSubtype)`.
 * 6. Publie `SmsParsed` sur le slot `:runtime` v2 par SMS nouvellement persisté.
 *
 * Compteparties : `parsed.receiver` contient le nom du bénéficiaire. Si un
 * numéro de téléphone est aussi extrait, il est utilisé comme `phoneNumber`.
 */
class DetectExternalTransactionsUseCase(
    private val smsEvidenceReader: SmsEvidenceSource,
    private val transactionRepository: TransactionRepository,
    private val smsParserEngine: SmsParserEngine,
    private val scanWatermarkStore: SmsScanWatermarkStore,
    private val networkProfileRepository: NetworkProfileRepository,
    private val runtimeEventPublisher: RuntimeEventPublisher,
    private val appVersion: String
) : ExternalTransactionDetectionTrigger {

    /**
     * Concurrent calls are serialized because each run takes its own snapshot of stored
     * references. Two parallel runs could otherwise both insert the same reference. The lock is
     * not reentrant, so detect must not call itself.
     */
    private val detectMutex = Mutex()

    /**
     * Scan incrémental depuis le dernier watermark (avec chevauchement),
     * sur les 30 derniers jours par défaut (`DEFAULT_LOOKBACK_DAYS`).
     */
    override suspend fun detectForSync(): DetectionSummary = detectRecent()

    /**
     * Lance une détection sur les `lookbackDays` derniers jours.
     *
     * Par défaut, applique un **scan incrémental** : la fenêtre est calculée
     * à partir du watermark du dernier scan, de `lookbackDays` et d'un
     * chevauchement de sécurité de 30 min.
     *
     * `forceFullRescan = true` ignore le watermark et rescanne l'ensemble de
     * `lookbackDays`.
     *
     * À la fin du scan, persiste `now` comme nouveau watermark.
     */
    suspend fun detectRecent(
        forceFullRescan: Boolean = false,
        lookbackDays: Long = DEFAULT_LOOKBACK_DAYS
    ): DetectionSummary {
        // The same instant is both the window end and the next watermark.
        val now = System.currentTimeMillis()
        val windowStart = computeIncrementalWindowStart(
            now = now,
            lastScanTimestampMillis = if (forceFullRescan) null else scanWatermarkStore.get(),
            lookbackDays = lookbackDays,
            overlapMs = WATERMARK_OVERLAP_MS
        )
        // Read before the scan: without the permission nothing is read, so the watermark stays.
        val canReadSms = smsEvidenceReader.hasPermission()
        val summary = detect(windowStart, now)
        // The watermark is saved only after detect returns, and only when the SMS could be read.
        // If detect throws, it stays where it was, so the next run scans the same window again.
        if (canReadSms) scanWatermarkStore.save(now)
        return summary
    }

    /**
     * Détection sur la plage exacte. Persiste les `Transaction` nouvelles et
     * retourne un récap. Une seule exécution à la fois via [detectMutex].
     */
    suspend fun detect(windowStart: Long, windowEnd: Long): DetectionSummary = detectMutex.withLock {
        // Without permission, the run returns a zero summary and inserts nothing.
        if (!smsEvidenceReader.hasPermission()) {
            Log.d(TAG, "detect skipped: permission READ_SMS non accordée")
            return@withLock DetectionSummary(newTransactionsCount = 0, candidatesScanned = 0)
        }
        val records = smsEvidenceReader.querySmsInWindow(windowStart, windowEnd)
        val candidates = records
            .mapNotNull { record ->
                smsParserEngine.parse(record)
            }
            .filter { it.transactionType == TransactionType.EXTERNAL_TRANSACTION }

        // This takes a single snapshot of the flow. Rows written elsewhere during the run are not
        // seen.
        val alreadyStored = transactionRepository
            .getByType(TransactionType.EXTERNAL_TRANSACTION)
            .first()
            .map { it.reference }
            .toMutableSet()

        var inserted = 0
        candidates.forEach { parsed ->
            val ref = parsed.reference ?: return@forEach
            // add() returns false when the reference is already in the set. This set holds the
            // stored references plus every reference seen earlier in this run, so two SMS with the
            // same reference yield at most one insert.
            if (!alreadyStored.add(ref)) {
                Log.d(TAG, "ref=$ref déjà créée — skip")
                return@forEach
            }
            if (isAlreadyClaimedByInAppTransaction(parsed)) {
                Log.d(TAG, "amount=${parsed.amount}${parsed.currency} subtype=${parsed.externalSubtype} déjà revendiqué par une Transaction in-app — skip (pas un orphelin)")
                return@forEach
            }
            val entity = parsed.toTransaction() ?: return@forEach
            // The event is published only after the insert returns. If the insert throws, the rest
            // of the loop is abandoned.
            transactionRepository.insert(entity)
            inserted++
            runtimeEventPublisher.publish(
                "SmsParsed",
                schemaVersion = 1,
                parsed.toSmsParsedPayload(appVersion = appVersion)
            )
            Log.d(
                TAG,
                "EXTERNAL_TRANSACTION créée : subtype=${parsed.externalSubtype} amount=${parsed.amount}${parsed.currency} counterparty=\"${parsed.receiver}\" ref=$ref"
            )
        }

        // This counts every SMS record in the window, not only the parsed external candidates.
        DetectionSummary(newTransactionsCount = inserted, candidatesScanned = records.size)
    }

    /**
     * Détecte si un candidat-EXTERNAL correspond en réalité à une Transaction
     * in-app déjà existante du type associé à son sous-type : même référence
     * AppRef, même référence ou UID, ou même montant dans une fenêtre allant
     * de 10 min avant à 1 min après la réception du SMS.
     */
    private suspend fun isAlreadyClaimedByInAppTransaction(candidate: ParsedSms): Boolean {
        // A candidate without an amount, a subtype or a mapped type is treated as unclaimed.
        val amount = candidate.amount ?: return false
        val subtype = candidate.externalSubtype ?: return false
        val correspondingType = subtype.toTransactionType() ?: return false
        val candidates = transactionRepository.getByType(correspondingType).first()
        // Match 1 (prioritaire) : référence AppRef présente dans le SMS de confirmation
        val appRef = candidate.appReference
        // A blank AppRef is ignored so it can never match an empty stored reference.
        if (!appRef.isNullOrBlank() && candidates.any { it.reference == appRef }) {
            return true
        }
        // Match 2 (secondaire) : la référence du SMS correspond à la référence
        // ou à l'UID d'une transaction
        val smsRef = candidate.reference
        if (!smsRef.isNullOrBlank() && candidates.any {
                it.reference == smsRef || it.transactionUid == smsRef
            }) {
            return true
        }
        // Match 3 (tertiaire) : montant identique + proximité temporelle.
        val receivedAt = candidate.receivedAt
        // For an SMS received at 12:00:00, this matches transactions created from 11:50:00 to
        // 12:01:00, with both ends inclusive. The amounts must differ by strictly less than 0.01,
        // so 1000.00 and 1000.005 match but 1000.00 and 1000.01 do not.
        return candidates.any { tx ->
            tx.createdAt in (receivedAt - SMS_WINDOW_BEFORE_MS)..(receivedAt + SMS_WINDOW_AFTER_MS) &&
                abs(tx.amount - amount) < AMOUNT_TOLERANCE
        }
    }

    private suspend fun ParsedSms.toTransaction(): Transaction? {
        val amount = amount ?: return null
        val reference = reference ?: return null
        // Any currency other than GHS, including null, is mapped to BENIN.
        val country = if (currency == "GHS") Country.GHANA else Country.BENIN
        return Transaction(
            contactName = receiver.orEmpty(),
            phoneNumber = receiverPhone.orEmpty(),
            country = country,
            operator = Operator.MTN,
            transactionType = TransactionType.EXTERNAL_TRANSACTION,
            amount = amount,
            reference = reference,
            status = TransactionStatus.SUCCESS,
            createdAt = receivedAt,
            origin = TransactionOrigin.SMS_DETECTED,
            // Rattache à un NetworkProfile enabled si le pays et l'opérateur
            // détecté correspondent — sinon null.
            networkProfileId = resolveNetworkProfileId(country, detectedOperator),
            externalSubtype = externalSubtype
            // Les autres champs (frais, cashback, commission, codes…) restent à leur
            // valeur par défaut.
        )
    }

    /**
     * Cherche un NetworkProfile **enabled** dont le pays + l'opérateur
     * correspondent au couple (country, operator) détecté.
     *
     * Retourne `null` si l'opérateur est inconnu ou si aucun profil enabled
     * ne correspond.
     */
    private suspend fun resolveNetworkProfileId(country: Country, operator: Operator?): Long? {
        if (operator == null) return null
        // If several enabled profiles match, the first one in repository order is used.
        val profile = networkProfileRepository.getAll()
            .first()
            .firstOrNull { it.isEnabled && it.country == country && it.matchedOperator() == operator }
        return profile?.id
    }

    data class DetectionSummary(val newTransactionsCount: Int, val candidatesScanned: Int)

    private companion object {
        private const val TAG = "TgaExternalTx"
        private const val DEFAULT_LOOKBACK_DAYS = 30L
        /**
         * Chevauchement de sécurité lors d'un scan incrémental.
         */
        private const val WATERMARK_OVERLAP_MS: Long = 30L * 60 * 1000
        /**
         * 10 × 60 × 1000 = 600,000 ms before the SMS reception time.
         */
        private const val SMS_WINDOW_BEFORE_MS: Long = 10 * 60 * 1000L
        /**
         * 60,000 ms after the SMS reception time.
         */
        private const val SMS_WINDOW_AFTER_MS: Long  =  1 * 60 * 1000L
        private const val AMOUNT_TOLERANCE: Double = 0.01
    }
}
