/*
 * Holds the plain types the SDK shares with the host app: an exception for its failures, a
 * serializable check verdict, the game types, and the interfaces through which the app supplies
 * configuration and credentials, with a mutable in-memory implementation of the configuration one.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.Logger
import kotlinx.serialization.Serializable

class XpointSdkException(message: String) : Exception(message)

/** The verdict of a check; [clientSideDeny] marks a deny decided on the device. */
@Serializable
data class CheckResult(val allowed: Boolean, val reason: String?, val timestamp: Long, val clientSideDeny: Boolean = false)

enum class GameType {
    SPORTS, CASINO, POKER, LOTTERY;

    companion object {
        /**
         * Matches ignoring case, so "sports" gives SPORTS; a name with no entry, such as "bingo",
         * gives null.
         */
        fun byName(name: String): GameType? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

interface ConfigurationProvider {
    val client: String?
    val userId: String?
    val customData: String?
    val clientBrand: String?
}

class InMemoryConfigurationProvider(
    override var client: String? = null,
    override var userId: String? = null,
    override var customData: String? = null,
    override var clientBrand: String? = null,
) : ConfigurationProvider

interface CredentialProvider {
    val safetyNetApiKey: String?
    val client: String?
    val userId: String?
    val customData: String?
}

/** Gives the SDK's Kermit logger. */
open class LoggerProvider {
    fun getLogger(): Logger = Logger.withTag("XpointSdk")
}
