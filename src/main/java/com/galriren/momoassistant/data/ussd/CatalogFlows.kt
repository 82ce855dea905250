/*
 * Builds the map entries that each operator catalog keys by transaction type. menu turns digit
 * strings into SendMenuInput steps that catalogs spread into the steps vararg, between SelectSim
 * and the data steps.
 */
package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep

/**
 * Squelette commun des catalogues : Dial(code) → SelectSim(mot-clé) → [steps] → CaptureResult,
 * comme [MtnBeninFlowCatalog].
 */
internal fun catalogFlow(
    type: TransactionType,
    dialCode: String,
    simKeyword: String,
    vararg steps: UssdFlowStep,
): Pair<TransactionType, UssdFlow> = type to UssdFlow(
    transactionType = type,
    steps = listOf(UssdFlowStep.Dial(dialCode), UssdFlowStep.SelectSim(simKeyword)) +
        steps + UssdFlowStep.CaptureResult,
)

/**
 * Example: menu("6", "1") yields two SendMenuInput steps, sent in that order.
 */
internal fun menu(vararg digits: String): Array<UssdFlowStep> =
    digits.map { UssdFlowStep.SendMenuInput(it) }.toTypedArray()
