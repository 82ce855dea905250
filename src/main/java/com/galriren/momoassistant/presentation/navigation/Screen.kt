/*
 * Declares the navigation routes as a sealed hierarchy. Plain objects carry a fixed route.
 * Parameterised ones pair a route pattern with createRoute builders that fill its placeholders,
 * and ContactPicker also parses its arguments back. Enum values travel as their name and are read
 * back by matching an entry's name.
 */
package com.galriren.momoassistant.presentation.navigation

import com.galriren.momoassistant.domain.model.ContactType
import com.galriren.momoassistant.domain.model.Country
import com.galriren.momoassistant.domain.model.Operator
import com.galriren.momoassistant.domain.model.TransactionType

/**
 * Routes de l'application. [route] est le motif enregistré dans le graphe ; les valeurs
 * d'énumération voyagent par leur nom.
 */
sealed class Screen(val route: String) {
    data object Splash : Screen("splash")
    data object Dashboard : Screen("dashboard")
    data object History : Screen("history")
    data object Contacts : Screen("contacts")
    data object Settings : Screen("settings")
    data object AgentTools : Screen("agent_tools")
    data object DeviceTrustDetail : Screen("device_trust_detail")
    data object AgentAudit : Screen("agent_audit")
    data object Runtime : Screen("runtime")
    data object RuntimeDiagnostics : Screen("runtime_diagnostics")
    data object StationManagement : Screen("station_management")
    data object BackupRestore : Screen("backup_restore")
    data object SimManagement : Screen("sim_management")
    data object NetworkProfiles : Screen("network_profiles")
    data object UssdFlows : Screen("ussd_flows")
    data object PinSetup : Screen("pin_setup")
    data object UssdDebug : Screen("ussd_debug")
    data object Organizations : Screen("organizations")
    data object Users : Screen("users")
    data object DiagnosticTraces : Screen("diagnostic_traces")
    data object About : Screen("about")

    /**
     * The pattern has an optional forceShow query argument, and createRoute always writes it:
     * createRoute(true) gives "device_login?forceShow=true".
     */
    data object DeviceLogin : Screen("device_login?forceShow={forceShow}") {
        /** [reauthRequired] remplit l'argument `forceShow`. */
        fun createRoute(reauthRequired: Boolean = false): String = "device_login?forceShow=$reauthRequired"
    }

    data object TransactionForm :
        Screen("transaction_form/{transactionType}?repeatFromId={repeatFromId}&seedAmount={seedAmount}") {
        /**
         * Missing values travel as -1 sentinels, and the amount is sent as a Float. For example,
         * createRoute("CASH_IN", amount = 2500.0) gives
         * "transaction_form/CASH_IN?repeatFromId=-1&seedAmount=2500.0". The TransactionType
         * overload below passes type.name and maps a null id to -1.
         */
        fun createRoute(transactionType: String, repeatFromId: Long = -1L, amount: Double? = null): String =
            "transaction_form/$transactionType?repeatFromId=$repeatFromId&seedAmount=${amount?.toFloat() ?: -1f}"

        /** [transactionId] devient `repeatFromId`, [amount] devient `seedAmount`. */
        fun createRoute(type: TransactionType, transactionId: Long? = null, amount: Double? = null): String =
            createRoute(type.name, transactionId ?: -1L, amount)
    }

    data object ContactPicker : Screen("contact_picker?country={country}&operator={operator}&types={types}") {
        /** Un filtre null est omis de la route et revient null par les fonctions parse*. */
        fun createRoute(country: Country?, operator: Operator?, types: Set<ContactType>?): String {
            // Only non-null filters become parameters, and types are joined by commas. With only
            // types given, the route is "contact_picker?types=" followed by the comma-separated
            // names.
            val params = listOfNotNull(
                country?.let { "country=${it.name}" },
                operator?.let { "operator=${it.name}" },
                types?.let { set -> "types=${set.joinToString(",") { it.name }}" },
            )
            // With all three filters null, the bare "contact_picker" route is used and no query
            // string is added.
            return if (params.isEmpty()) "contact_picker" else "contact_picker?" + params.joinToString("&")
        }

        /**
         * A null or unknown name gives null instead of throwing.
         */
        fun parseCountry(value: String?): Country? = Country.entries.find { it.name == value }
        fun parseOperator(value: String?): Operator? = Operator.entries.find { it.name == value }
        /**
         * Null input gives null, meaning no filter. Unknown names are skipped. An empty string
         * splits into one blank name that matches nothing, so it gives an empty set rather than
         * null.
         */
        fun parseAllowedTypes(value: String?): Set<ContactType>? = value?.split(",")
            ?.mapNotNull { name -> ContactType.entries.find { it.name == name } }?.toSet()
    }

    /**
     * Both path segments are required, and the type is written by its enum name.
     */
    data object UssdFlowEditor : Screen("ussd_flow_editor/{networkProfileId}/{transactionType}") {
        fun createRoute(networkProfileId: Long, transactionType: TransactionType): String =
            "ussd_flow_editor/$networkProfileId/${transactionType.name}"
    }

    /** Permissions d'un agent, ouvertes depuis la liste des utilisateurs. */
    data object AgentPermissions : Screen("agent_permissions/{userId}") {
        /**
         * The user id is placed directly in the path segment.
         */
        fun createRoute(userId: Long): String = "agent_permissions/$userId"
    }
}
