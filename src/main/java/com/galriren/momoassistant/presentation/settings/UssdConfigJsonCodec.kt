/*
 * Turns network profiles, adjusted USSD flows and SIM links into one versioned JSON document, and
 * reads such a document back. export takes a single snapshot of each repository and writes three
 * arrays that refer to profiles by their ids in the file. import parses all three arrays before
 * touching any repository. It then matches or inserts each profile, building a map from file ids
 * to local ids, and only after that writes flows and SIM links through that map. That order is
 * required because flows and SIM links point to profiles only by the ids used in the file.
 */
package com.galriren.momoassistant.presentation.settings

import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.NetworkProfile
import com.galriren.momoassistant.domain.model.SimNetworkAssociation
import com.galriren.momoassistant.domain.model.SimSlot
import com.galriren.momoassistant.domain.model.TransactionType
import com.galriren.momoassistant.domain.model.ussd.UssdFlowStep
import com.galriren.momoassistant.domain.repository.NetworkProfileRepository
import com.galriren.momoassistant.domain.repository.SimNetworkAssociationRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfigRepository
import com.galriren.momoassistant.domain.repository.UssdFlowConfig
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/** Bilan d'un import de configuration USSD. */
data class UssdConfigImportResult(
    val profilesImported: Int,
    val flowsImported: Int,
    val simAssociationsImported: Int,
    val profilesSkipped: List<String>
)

/**
 * Export/import JSON de la configuration USSD : profils réseau, flux ajustés et liens SIM.
 * À l'import, un profil déjà présent (même pays, même opérateur, même nom) n'est pas recréé :
 * il est compté comme ignoré, et ses flux et liens SIM sont rattachés au profil existant.
 */
object UssdConfigJsonCodec {
    /**
     * Written under "version" on export; import does not read this key.
     */
    private const val VERSION = 1

    suspend fun export(
        networkProfileRepository: NetworkProfileRepository,
        ussdFlowConfigRepository: UssdFlowConfigRepository,
        simNetworkAssociationRepository: SimNetworkAssociationRepository
    ): String {
        val profiles = JSONArray()
        // first() takes the current list once instead of collecting updates. A missing
        // providerCode is written as JSONObject.NULL so the key stays in the object, and import
        // reads it back as null through isNull.
        networkProfileRepository.getAll().first().forEach { p ->
            profiles.put(
                JSONObject()
                    .put("id", p.id).put("name", p.name).put("country", p.country.name)
                    .put("operatorLabel", p.operatorLabel).put("providerCode", p.providerCode ?: JSONObject.NULL)
                    .put("isEnabled", p.isEnabled)
            )
        }
        val flows = JSONArray()
        // Each step is encoded by stepToJson as an object tagged with "type", in the stored order.
        ussdFlowConfigRepository.getAll().first().forEach { c ->
            flows.put(
                JSONObject()
                    .put("networkProfileId", c.networkProfileId)
                    .put("transactionType", c.transactionType.name)
                    .put("steps", JSONArray(c.steps.map(::stepToJson)))
            )
        }
        val sims = JSONArray()
        // A SIM link without a profile keeps "networkProfileId" as JSON null, and import turns
        // that back into a link without a profile.
        simNetworkAssociationRepository.getAll().first().forEach { a ->
            sims.put(JSONObject().put("simSlot", a.simSlot.name).put("networkProfileId", a.networkProfileId ?: JSONObject.NULL))
        }
        // toString(2) indents with two spaces.
        return JSONObject()
            .put("version", VERSION)
            .put("networkProfiles", profiles)
            .put("ussdFlows", flows)
            .put("simAssociations", sims)
            .toString(2)
    }

    /** Lève une exception sur un document mal formé ; tout est lu avant la première écriture, un refus n'écrit rien. */
    suspend fun import(
        json: String,
        networkProfileRepository: NetworkProfileRepository,
        ussdFlowConfigRepository: UssdFlowConfigRepository,
        simNetworkAssociationRepository: SimNetworkAssociationRepository
    ): UssdConfigImportResult {
        // Throws JSONException on malformed text. "networkProfiles" is required because
        // getJSONArray throws when it is absent. An unknown country name makes Country.valueOf
        // throw. The file id is kept alongside each NetworkProfile because the profile is built
        // without an id.
        val root = JSONObject(json)
        val profiles = root.getJSONArray("networkProfiles").objects().map { o ->
            o.getLong("id") to NetworkProfile(
                name = o.getString("name"),
                country = Country.valueOf(o.getString("country")),
                operatorLabel = o.getString("operatorLabel"),
                providerCode = if (o.isNull("providerCode")) null else o.getString("providerCode"),
                isEnabled = o.optBoolean("isEnabled", true)
            )
        }
        // "ussdFlows" and "simAssociations" may be absent, since optJSONArray then gives null and
        // objects() turns that into an empty list. An unknown step tag or transaction type throws
        // here, before anything is written.
        val flows = root.optJSONArray("ussdFlows").objects().map { o ->
            val steps = o.getJSONArray("steps").objects().map(::stepFromJson)
            Triple(o.getLong("networkProfileId"), TransactionType.valueOf(o.getString("transactionType")), steps)
        }
        val sims = root.optJSONArray("simAssociations").objects().map { o ->
            SimSlot.valueOf(o.getString("simSlot")) to if (o.isNull("networkProfileId")) null else o.getLong("networkProfileId")
        }

        // Matching runs only against the profiles present before the import. If the file holds two
        // identical new profiles, both are inserted.
        val existing = networkProfileRepository.getAll().first()
        val idMap = mutableMapOf<Long, Long>()
        val skipped = mutableListOf<String>()
        var imported = 0
        for ((fileId, profile) in profiles) {
            // Countries must be equal, while operator label and name are compared ignoring case.
            // For example, a file profile ("mtn", "principal") matches an existing ("MTN",
            // "Principal") in the same country.
            val same = existing.firstOrNull {
                it.country == profile.country &&
                    it.operatorLabel.equals(profile.operatorLabel, ignoreCase = true) &&
                    it.name.equals(profile.name, ignoreCase = true)
            }
            // Either way, idMap gets the local id. A match supplies the existing id and records
            // the name as skipped; otherwise the map takes the value returned by insert.
            idMap[fileId] = if (same != null) {
                skipped += profile.name
                same.id
            } else {
                imported++
                networkProfileRepository.insert(profile)
            }
        }

        var flowCount = 0
        for ((fileProfileId, type, steps) in flows) {
            // A flow whose profile id is not among the file's profiles is dropped and not counted.
            val profileId = idMap[fileProfileId] ?: continue
            ussdFlowConfigRepository.save(UssdFlowConfig(profileId, type, steps))
            flowCount++
        }

        var simCount = 0
        for ((slot, fileProfileId) in sims) {
            // Operator precedence puts the elvis inside the else branch. A null id keeps a link
            // with no profile, while a non-null id that is missing from idMap skips the link.
            val profileId = if (fileProfileId == null) null else idMap[fileProfileId] ?: continue
            simNetworkAssociationRepository.save(
                SimNetworkAssociation(slot, profileId, System.currentTimeMillis())
            )
            simCount++
        }
        // profilesImported counts only inserted profiles; matched profiles appear by name in
        // profilesSkipped.
        return UssdConfigImportResult(imported, flowCount, simCount, skipped)
    }

    /** Objets d'un tableau JSON ; un tableau absent n'en a aucun. */
    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    /**
     * This when has no else branch, so each step kind needs a case here and a matching tag in
     * stepFromJson. Kinds that carry values also write their fields, and a null simSlotIndex is
     * written as JSON null.
     */
    private fun stepToJson(step: UssdFlowStep): JSONObject = when (step) {
        is UssdFlowStep.Dial -> JSONObject().put("type", "Dial").put("ussdCode", step.ussdCode)
        is UssdFlowStep.SelectSim -> JSONObject().put("type", "SelectSim").put("carrierKeyword", step.carrierKeyword)
            .put("simSlotIndex", step.simSlotIndex ?: JSONObject.NULL)
        is UssdFlowStep.SendMenuInput -> JSONObject().put("type", "SendMenuInput").put("value", step.value)
        // Step kinds without data are written as a bare tag.
        UssdFlowStep.SendPhoneNumber -> JSONObject().put("type", "SendPhoneNumber")
        UssdFlowStep.SendAmount -> JSONObject().put("type", "SendAmount")
        UssdFlowStep.SendReference -> JSONObject().put("type", "SendReference")
        UssdFlowStep.SendPin -> JSONObject().put("type", "SendPin")
        UssdFlowStep.CaptureResult -> JSONObject().put("type", "CaptureResult")
    }

    /**
     * Reverses stepToJson, and tags must match exactly, case included. Any other tag throws
     * IllegalArgumentException, which makes the whole import fail before its first write. An
     * absent or null simSlotIndex gives null.
     */
    private fun stepFromJson(o: JSONObject): UssdFlowStep = when (val type = o.getString("type")) {
        "Dial" -> UssdFlowStep.Dial(o.getString("ussdCode"))
        "SelectSim" -> UssdFlowStep.SelectSim(
            o.getString("carrierKeyword"),
            if (o.isNull("simSlotIndex")) null else o.getInt("simSlotIndex")
        )
        "SendMenuInput" -> UssdFlowStep.SendMenuInput(o.getString("value"))
        "SendPhoneNumber" -> UssdFlowStep.SendPhoneNumber
        "SendAmount" -> UssdFlowStep.SendAmount
        "SendReference" -> UssdFlowStep.SendReference
        "SendPin" -> UssdFlowStep.SendPin
        "CaptureResult" -> UssdFlowStep.CaptureResult
        else -> throw IllegalArgumentException("Étape USSD inconnue : $type")
    }
}
