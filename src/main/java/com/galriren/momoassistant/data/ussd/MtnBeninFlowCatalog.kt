/*
 * Supplies the USSD step sequences that drive MTN Benin mobile money operations, keyed by
 * transaction type. Most types use a fixed sequence from the flows map: it dials BASE_CODE, picks
 * the MTN SIM, walks the menu with fixed inputs, then sends the transaction values and the PIN
 * before capturing the result. Airtime transfers first try a dedicated sequence whose dial string
 * already carries the target number and whose two menu inputs come from the package type and the
 * exact amount. When that yields nothing, getFlow falls back to the generic airtime sequence in
 * the map.
 */
package com.galriren.momoassistant.data.ussd

import com.galriren.momoassistant.core.ussd.UssdFlowCatalog
import com.galriren.momoassistant.domain.model.AirtimePackageType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.model.ussd.UssdProvider

class MtnBeninFlowCatalog : UssdFlowCatalog {
    /**
     * The provider and every generic flow share BASE_CODE, so changing the constant changes the
     * dialed code for all of them.
     */
    override val provider = UssdProvider(
        country = Country.BENIN,
        hotline = "MTN",
        baseCode = BASE_CODE
    )

    /**
     * Steps run in list order, so inserting or removing one shifts every later answer onto the
     * wrong menu prompt. SendPhoneNumber appears twice where the menu asks for the number and then
     * for its confirmation. A transaction type absent from this map makes getFlow return null.
     */
    private val flows = mapOf(
        TransactionType.CASH_IN to UssdFlow(
            transactionType = TransactionType.CASH_IN,
            steps = listOf(
                UssdFlowStep.Dial(BASE_CODE),
                UssdFlowStep.SelectSim("MTN"),
                UssdFlowStep.SendMenuInput("3"),
                UssdFlowStep.SendMenuInput("1"),
                UssdFlowStep.SendPhoneNumber,     // Client Mobile
                UssdFlowStep.SendPhoneNumber,     // Confirm Mobile Number
                UssdFlowStep.SendAmount,
                UssdFlowStep.SendReference,
                UssdFlowStep.SendPin,             // Agent PIN
                UssdFlowStep.CaptureResult
            )
        ),

        TransactionType.CASH_OUT to UssdFlow(
            transactionType = TransactionType.CASH_OUT,
            steps = listOf(
                UssdFlowStep.Dial(BASE_CODE),
                UssdFlowStep.SelectSim("MTN"),
                UssdFlowStep.SendMenuInput("2"),
                UssdFlowStep.SendMenuInput("2"),
                UssdFlowStep.SendPhoneNumber,     // Client Mobile
                UssdFlowStep.SendPhoneNumber,     // Confirm Mobile Number
                UssdFlowStep.SendAmount,
                UssdFlowStep.SendPin,             // Agent PIN
                UssdFlowStep.CaptureResult
            )
        ),

        TransactionType.AIRTIME_TRANSFER to UssdFlow(
            transactionType = TransactionType.AIRTIME_TRANSFER,
            steps = listOf(
                UssdFlowStep.Dial(BASE_CODE),
                UssdFlowStep.SelectSim("MTN"),
                UssdFlowStep.SendMenuInput("5"),
                UssdFlowStep.SendMenuInput("1"),
                UssdFlowStep.SendPhoneNumber,     // Phone Number
                UssdFlowStep.SendPhoneNumber,     // Confirm Phone Number
                UssdFlowStep.SendAmount,
                UssdFlowStep.SendPin,             // Agent PIN
                UssdFlowStep.CaptureResult
            )
        ),

        TransactionType.AGENT_PAYMENT to UssdFlow(
            transactionType = TransactionType.AGENT_PAYMENT,
            steps = listOf(
                UssdFlowStep.Dial(BASE_CODE),
                UssdFlowStep.SelectSim("MTN"),
                UssdFlowStep.SendMenuInput("8"),
                UssdFlowStep.SendPhoneNumber,     // Client Number
                UssdFlowStep.SendPhoneNumber,     // Confirm Mobile Number
                UssdFlowStep.SendAmount,          // Amount
                UssdFlowStep.SendReference,       // Reference
                UssdFlowStep.SendPin,             // Agent PIN
                UssdFlowStep.CaptureResult
            )
        ),

        TransactionType.BALANCE_CHECK to UssdFlow(
            transactionType = TransactionType.BALANCE_CHECK,
            steps = listOf(
                UssdFlowStep.Dial(BASE_CODE),
                UssdFlowStep.SelectSim("MTN"),
                UssdFlowStep.SendMenuInput("1"),
                UssdFlowStep.SendPin,             // Agent PIN / confirmation
                UssdFlowStep.CaptureResult
            )
        ),

        TransactionType.COMMISSION_CHECK to UssdFlow(
            transactionType = TransactionType.COMMISSION_CHECK,
            steps = listOf(
                UssdFlowStep.Dial(BASE_CODE),
                UssdFlowStep.SelectSim("MTN"),
                UssdFlowStep.SendMenuInput("6"),
                UssdFlowStep.SendMenuInput("2"),
                UssdFlowStep.SendPin,
                UssdFlowStep.CaptureResult
            )
        )
    )

    private companion object {
        const val BASE_CODE = "*880#"
    }

    /**
     * For AIRTIME_TRANSFER, a non-null dedicated flow wins; otherwise the map lookup decides. For
     * example, VOICE_ONLY with amount 300.0 has no table entry, so the generic *880# flow with
     * menu inputs 5 then 1 is returned.
     */
    override fun getFlow(transaction: Transaction): UssdFlow? {
        if (transaction.transactionType == TransactionType.AIRTIME_TRANSFER) {
            val airtimeFlow = getAirtimeFlow(transaction)
            if (airtimeFlow != null) {
                return airtimeFlow
            }
        }

        return flows[transaction.transactionType]
    }

    private fun getAirtimeFlow(transaction: Transaction): UssdFlow? {
        val amount = transaction.amount
        val packageType = transaction.airtimePackageType
        val targetNumber = transaction.phoneNumber

        // Each supported package type pairs an exact-amount table with its own dial prefix, and
        // the three branches differ only in those two parts.
        return when (packageType) {
            AirtimePackageType.VOICE_AND_DATA -> {
                // Only these exact amounts match; 500.0 gives the inputs "2" then "1", while
                // 499.99 falls to null to null.
                val (amtVal, catVal) = when (amount) {
                    100.0 -> "1" to "1"
                    150.0 -> "1" to "2"
                    200.0 -> "1" to "3"
                    500.0 -> "2" to "1"
                    2500.0 -> "2" to "2"
                    5000.0 -> "2" to "3"
                    else -> null to null
                }
                // Every table row sets both values and the else branch sets neither, so a non-null
                // amtVal guarantees catVal is non-null and the !! below cannot throw.
                if (amtVal != null) {
                    UssdFlow(
                        TransactionType.AIRTIME_TRANSFER,
                        listOf(
                            UssdFlowStep.Dial("*880*172*1*$targetNumber#"),
                            UssdFlowStep.SelectSim("MTN"),
                            UssdFlowStep.SendMenuInput(amtVal),
                            UssdFlowStep.SendMenuInput(catVal!!),
                            UssdFlowStep.SendPin,
                            UssdFlowStep.CaptureResult
                        )
                    )
                } else null
            }
            // This uses the same amount table as VOICE_AND_DATA; only the dial prefix differs.
            AirtimePackageType.VOICE_ONLY -> {
                val (amtVal, catVal) = when (amount) {
                    100.0 -> "1" to "1"
                    150.0 -> "1" to "2"
                    200.0 -> "1" to "3"
                    500.0 -> "2" to "1"
                    2500.0 -> "2" to "2"
                    5000.0 -> "2" to "3"
                    else -> null to null
                }
                if (amtVal != null) {
                    UssdFlow(
                        TransactionType.AIRTIME_TRANSFER,
                        listOf(
                            UssdFlowStep.Dial("*880*173*1*${targetNumber}#"),
                            UssdFlowStep.SelectSim("MTN"),
                            UssdFlowStep.SendMenuInput(amtVal),
                            UssdFlowStep.SendMenuInput(catVal!!),
                            UssdFlowStep.SendPin,
                            UssdFlowStep.CaptureResult
                        )
                    )
                } else null
            }
            AirtimePackageType.DATA_ONLY -> {
                // This table covers more amounts and its first inputs skip "3", so 5000.0 yields
                // "4" then "1" rather than "2" then "3" as in the voice tables.
                val (amtVal, catVal) = when (amount) {
                    100.0 -> "1" to "1"
                    200.0 -> "1" to "2"
                    500.0 -> "1" to "3"
                    750.0 -> "1" to "4"
                    1000.0 -> "2" to "1"
                    2500.0 -> "2" to "2"
                    5000.0 -> "4" to "1"
                    10000.0 -> "4" to "2"
                    15000.0 -> "4" to "3"
                    else -> null to null
                }
                if (amtVal != null) {
                    UssdFlow(
                        TransactionType.AIRTIME_TRANSFER,
                        listOf(
                            UssdFlowStep.Dial("*880*123*1*${targetNumber}#"),
                            UssdFlowStep.SelectSim("MTN"),
                            UssdFlowStep.SendMenuInput(amtVal),
                            UssdFlowStep.SendMenuInput(catVal!!),
                            UssdFlowStep.SendPin,
                            UssdFlowStep.CaptureResult
                        )
                    )
                } else null
            }
            // There is no dedicated flow for these cases, so getFlow returns the generic
            // AIRTIME_TRANSFER flow from the map.
            AirtimePackageType.CREDIT_ONLY, null -> null
        }
    }
}
