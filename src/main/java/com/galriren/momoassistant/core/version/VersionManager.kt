package com.galriren.momoassistant.core.version

/** Canal de diffusion du build. */
enum class BuildChannel(val label: String) {
    BETA("Beta")
}

/** Identité de version de l'application ; seule source de la chaîne de version. */
data class VersionInfo(
    val versionName: String,
    val buildChannel: BuildChannel
)

/** Règle de plateforme : les transactions sont-elles encore permises pour ce build ? */
interface PlatformPolicy {
    fun canPerformTransactions(): Boolean
}

/**
 * Verrou de version Beta : refuse toute transaction une fois la date de fin de la Beta passée.
 * L'heure retenue n'est jamais antérieure à la date du build, de sorte qu'une horloge reculée
 * ne rouvre pas une Beta terminée.
 */
class BetaExpiryPolicy internal constructor(
    private val betaEndMillis: Long,
    private val buildDateMillis: Long
) : PlatformPolicy {
    override fun canPerformTransactions(): Boolean =
        maxOf(System.currentTimeMillis(), buildDateMillis) < betaEndMillis
}

/** Version et verrou de version de ce build. */
object VersionManager {
    /** Fin de la Beta 1.0.0-beta.1 : 31/12/2025 23:59:59 UTC. */
    private const val BETA_END_DATE_MILLIS = 1_767_225_599_000L

    /** Date de ce build : 01/01/2026 00:00:00 UTC, postérieure à la fin de la Beta. */
    private const val BUILD_DATE_MILLIS = 1_767_225_600_000L

    val info: VersionInfo = VersionInfo(
        versionName = "1.0.0-beta.1",
        buildChannel = BuildChannel.BETA
    )

    val policy: PlatformPolicy = BetaExpiryPolicy(BETA_END_DATE_MILLIS, BUILD_DATE_MILLIS)
}
