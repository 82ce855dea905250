package com.galriren.momoassistant.data.repository

import com.galriren.momoassistant.data.local.dao.UssdFlowConfigDao
import com.galriren.momoassistant.data.local.entity.UssdFlowConfigEntity
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.UssdFlowConfig
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les étapes sont stockées en tableau JSON : {"kind": "DIAL", "value": "*880#"}, etc.
 */
class UssdFlowConfigRepositoryImpl(private val dao: UssdFlowConfigDao) : UssdFlowConfigRepository {

    /** Une ligne dont le type n'est plus une constante est ignorée. */
    override fun getAll(): Flow<List<UssdFlowConfig>> = dao.getAll().map { it.mapNotNull { e -> e.toDomain() } }

    override suspend fun get(networkProfileId: Long, transactionType: TransactionType): UssdFlowConfig? =
        dao.get(networkProfileId, transactionType.name)?.toDomain()

    override suspend fun save(config: UssdFlowConfig) = dao.upsert(
        UssdFlowConfigEntity(
            networkProfileId = config.networkProfileId,
            transactionType = config.transactionType.name,
            stepsJson = encodeSteps(config.steps),
            updatedAt = config.updatedAt
        )
    )

    override suspend fun delete(networkProfileId: Long, transactionType: TransactionType) =
        dao.delete(networkProfileId, transactionType.name)

    private fun UssdFlowConfigEntity.toDomain(): UssdFlowConfig? {
        val type = TransactionType.entries.firstOrNull { it.name == transactionType } ?: return null
        return UssdFlowConfig(networkProfileId, type, decodeSteps(stepsJson), updatedAt)
    }

    internal companion object {
        fun encodeSteps(steps: List<UssdFlowStep>): String {
            val array = JSONArray()
            steps.forEach { step ->
                val o = JSONObject()
                when (step) {
                    is UssdFlowStep.Dial -> o.put("kind", "DIAL").put("value", step.ussdCode)
                    is UssdFlowStep.SelectSim -> {
                        o.put("kind", "SELECT_SIM").put("value", step.carrierKeyword)
                        step.simSlotIndex?.let { o.put("slot", it) }
                    }
                    is UssdFlowStep.SendMenuInput -> o.put("kind", "MENU_INPUT").put("value", step.value)
                    UssdFlowStep.SendPhoneNumber -> o.put("kind", "PHONE_NUMBER")
                    UssdFlowStep.SendAmount -> o.put("kind", "AMOUNT")
                    UssdFlowStep.SendReference -> o.put("kind", "REFERENCE")
                    UssdFlowStep.SendPin -> o.put("kind", "PIN")
                    UssdFlowStep.CaptureResult -> o.put("kind", "CAPTURE_RESULT")
                }
                array.put(o)
            }
            return array.toString()
        }

        /** Un élément de genre inconnu est sauté. */
        fun decodeSteps(json: String): List<UssdFlowStep> {
            val array = JSONArray(json)
            return (0 until array.length()).mapNotNull { i ->
                val o = array.getJSONObject(i)
                when (o.optString("kind")) {
                    "DIAL" -> UssdFlowStep.Dial(o.getString("value"))
                    "SELECT_SIM" -> UssdFlowStep.SelectSim(
                        o.getString("value"),
                        if (o.has("slot")) o.getInt("slot") else null
                    )
                    "MENU_INPUT" -> UssdFlowStep.SendMenuInput(o.getString("value"))
                    "PHONE_NUMBER" -> UssdFlowStep.SendPhoneNumber
                    "AMOUNT" -> UssdFlowStep.SendAmount
                    "REFERENCE" -> UssdFlowStep.SendReference
                    "PIN" -> UssdFlowStep.SendPin
                    "CAPTURE_RESULT" -> UssdFlowStep.CaptureResult
                    else -> null
                }
            }
        }
    }
}
