/*
 * Plain JUnit tests, run without Android, of pure helpers used by navigation and the transaction
 * form. They cover the route strings built by Screen.TransactionForm, Screen.DeviceLogin and
 * Screen.ContactPicker, and the parsers that read those arguments back. They also cover the
 * per-type tables of required fields and contact picker restriction, and the mapping from a USSD
 * session snapshot plus its debug steps to the progress step shown during processing.
 */
package com.galriren.momoassistant.presentation.navigation

import com.galriren.momoassistant.core.ussd.UssdDebugStep
import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.presentation.transaction.TransactionFormField
import com.galriren.momoassistant.presentation.transaction.UssdProcessingStep
import com.galriren.momoassistant.presentation.transaction.contactPickerRestriction
import com.galriren.momoassistant.presentation.transaction.deriveProcessingStep
import com.galriren.momoassistant.presentation.transaction.requiredFormFields
import com.galriren.momoassistant.service.accessibility.UssdSessionSnapshot
import com.galriren.momoassistant.service.accessibility.UssdSessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Routes et règles du formulaire : encodage des arguments et tables par type. */
class ScreenRoutesTest {

    @Test
    fun transactionFormRoute_mapsRepeatIdAndAmount_andDefaultsToMinusOne() {
        // Arguments go into the query string. Without a source transaction or amount, the id
        // defaults to -1 and the amount to -1.0. reauthRequired true appears as forceShow=true.
        assertEquals(
            "transaction_form/CASH_OUT?repeatFromId=42&seedAmount=1500.0",
            Screen.TransactionForm.createRoute(TransactionType.CASH_OUT, transactionId = 42L, amount = 1500.0),
        )
        assertEquals("transaction_form/CASH_IN?repeatFromId=-1&seedAmount=-1.0", Screen.TransactionForm.createRoute(TransactionType.CASH_IN))
        assertEquals("device_login?forceShow=true", Screen.DeviceLogin.createRoute(reauthRequired = true))
    }

    @Test
    fun contactPickerRoute_nullFiltersComeBackNull_andValuesRoundTrip() {
        // With every filter null, the route is the bare path with no query.
        assertEquals("contact_picker", Screen.ContactPicker.createRoute(null, null, null))
        val route = Screen.ContactPicker.createRoute(Country.BENIN, Operator.MOOV, setOf(ContactType.AGENT, ContactType.MERCHANT))
        // Splits the query on "&" and then "=" into a map, so each value can be parsed back and
        // compared with the original. A null argument must parse to null.
        val args = route.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals(Country.BENIN, Screen.ContactPicker.parseCountry(args["country"]))
        assertEquals(Operator.MOOV, Screen.ContactPicker.parseOperator(args["operator"]))
        assertEquals(setOf(ContactType.AGENT, ContactType.MERCHANT), Screen.ContactPicker.parseAllowedTypes(args["types"]))
        assertNull(Screen.ContactPicker.parseCountry(null))
        assertNull(Screen.ContactPicker.parseAllowedTypes(null))
    }

    @Test
    fun formRules_checksHaveNoField_merchantsTakeAnId_pickerFollowsPersona() {
        // A balance check needs no field, and a merchant payment needs exactly the merchant id and
        // the amount. A cash-in needs at least a reference. An agent payment limits the picker to
        // agents, and a balance check has no restriction, shown as null.
        assertTrue(requiredFormFields(TransactionType.BALANCE_CHECK).isEmpty())
        assertEquals(setOf(TransactionFormField.MERCHANT_ID, TransactionFormField.AMOUNT), requiredFormFields(TransactionType.MERCHANT_PAYMENT))
        assertTrue(TransactionFormField.REFERENCE in requiredFormFields(TransactionType.CASH_IN))
        assertEquals(setOf(ContactType.AGENT), contactPickerRestriction(TransactionType.AGENT_PAYMENT))
        assertNull(contactPickerRestriction(TransactionType.BALANCE_CHECK))
    }

    @Test
    fun processingStep_followsSessionPhaseAndLastStep() {
        // An empty snapshot with no steps maps to PREPARING. While waiting for input, the latest
        // debug step decides: SendPin after Dial gives ENTERING_PIN, and SendAmount gives
        // ENTERING_DETAILS. A FAILED session with no steps maps to DONE.
        val waiting = UssdSessionSnapshot(state = UssdSessionState.WAITING_FOR_INPUT)
        assertEquals(UssdProcessingStep.PREPARING, deriveProcessingStep(UssdSessionSnapshot(), emptyList()))
        assertEquals(UssdProcessingStep.ENTERING_PIN, deriveProcessingStep(waiting, listOf(UssdDebugStep("Dial(*880#)"), UssdDebugStep("SendPin"))))
        assertEquals(UssdProcessingStep.ENTERING_DETAILS, deriveProcessingStep(waiting, listOf(UssdDebugStep("SendAmount"))))
        assertEquals(UssdProcessingStep.DONE, deriveProcessingStep(UssdSessionSnapshot(state = UssdSessionState.FAILED), emptyList()))
    }
}
