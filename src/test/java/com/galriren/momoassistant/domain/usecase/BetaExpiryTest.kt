/*
 * Checks that a beta build whose period has ended refuses a transaction before anything is written
 * to history. It first fixes the preconditions: the version name, channel and label reported by
 * VersionManager, and a policy that forbids transactions. It then calls the USSD use case with a
 * minimal flow on a FragmentActivity built by Robolectric. The test expects a PinUnavailable
 * result whose reason mentions expiry, and an empty transaction list.
 */
package com.galriren.momoassistant.domain.usecase

import androidx.fragment.app.FragmentActivity
import com.galriren.momoassistant.core.version.BuildChannel
import com.galriren.momoassistant.core.version.VersionManager
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.Transaction
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlow
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BetaExpiryTest {

    @Test
    fun everyTransactionIsRefusedOnceTheBetaHasEnded() = runBlocking {
        assertEquals("1.0.0-beta.1", VersionManager.info.versionName)
        assertEquals(BuildChannel.BETA, VersionManager.info.buildChannel)
        assertEquals("Beta", VersionManager.info.buildChannel.label)
        // Without this false, the call below would not exercise the expired-beta path.
        assertFalse(VersionManager.policy.canPerformTransactions())

        val container = appContainer()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val transaction = Transaction(
            phoneNumber = "0197000000",
            country = Country.BENIN,
            operator = Operator.MTN,
            transactionType = TransactionType.CASH_IN,
            amount = 5000.0,
            networkProfileId = 1L,
        )
        // A flow of only a dial step and a result capture; the refusal is expected before any
        // history row is written.
        val flow = UssdFlow(TransactionType.CASH_IN, listOf(UssdFlowStep.Dial("*880#"), UssdFlowStep.CaptureResult))
        val result = container.executeUssdTransactionUseCase(activity, flow, transaction)

        assertTrue(result is ExecuteUssdTransactionResult.PinUnavailable)
        // reason is nullable, so !! makes the test fail with an exception if no reason is given.
        assertTrue((result as ExecuteUssdTransactionResult.PinUnavailable).reason!!.contains("expiré"))
        // Rien n'est inscrit à l'historique.
        assertTrue(container.transactionRepository.getAll().first().isEmpty())
    }
}
