package tech.solnovia.sdk

import kotlin.time.Duration.Companion.minutes

/**
 * Resolves the API the SDK would send requests for [clientKey] to, as chosen by
 * `selectApiForJA(null, 1.minutes)`.
 *
 * @return the selected API, or the literal string `"no host"` if resolution fails.
 */
suspend fun CommonSdk.host(clientKey: String): String {
    // Errors from key splitting as well as from config lookup end up as "no host".
    return try {
        val (key, env) = EnvironmentType.splitRawKey(clientKey)
        clientConfigService.getClientConfig(key, env.routingServiceURL).selectApiForJA(null, 1.minutes)
    } catch (t: Throwable) {
        "no host"
    }
}
