package tech.solnovia.sdk

import kotlin.time.Duration
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

/** The routing service's answer for a client key: the API hosts and the jurisdiction areas each serves. */
class ClientConfig private constructor(
    private val apis: List<ApiHost>,
    val litePlusEnabled: Boolean,
    private val ping: suspend (host: String, pingUrl: String) -> Boolean,
    private val currentTimeMillis: () -> Long,
) {
    @Serializable
    private class ApiHost(val host: String, val pingUrl: String, val jurisdictionAreas: List<String>) {
        @Transient @Volatile var lastGoodPing: Long? = null
    }

    @Serializable
    private class Routed(val apis: List<ApiHost>, val litePlusEnabled: Boolean = false)

    /** The first host serving [jurisdictionAreaId] (any host for null) that answered a ping within [maxAge]. */
    suspend fun selectApiForJA(jurisdictionAreaId: String?, maxAge: Duration): String =
        select(apis.filter { jurisdictionAreaId == null || jurisdictionAreaId in it.jurisdictionAreas }, maxAge)

    suspend fun selectApiForJASelection(maxAge: Duration): String = select(apis, maxAge)

    // A host whose last good ping is older than maxAge is pinged again before it is chosen.
    private suspend fun select(candidates: List<ApiHost>, maxAge: Duration): String =
        candidates.firstOrNull { api ->
            api.lastGoodPing?.let { currentTimeMillis() - it < maxAge.inWholeMilliseconds } == true || pinged(api)
        }?.host ?: throw XpointSdkException("No API host answers")

    private suspend fun pinged(api: ApiHost) = ping(api.host, api.pingUrl).also { if (it) api.lastGoodPing = currentTimeMillis() }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        val NO_CONFIG = ClientConfig(emptyList(), false, { _, _ -> false }, { 0 })

        /** Parses the routing answer for [clientKey] and pings each host once. */
        suspend fun parse(
            clientKey: String,
            json: Any?,
            ping: suspend (host: String, pingUrl: String) -> Boolean,
            currentTimeMillis: () -> Long,
        ): ClientConfig {
            val routed = this.json.decodeFromString<Routed>(json as String)
            if (routed.apis.isEmpty()) throw XpointSdkException("No API host for $clientKey")
            return ClientConfig(routed.apis, routed.litePlusEnabled, ping, currentTimeMillis).apply { apis.forEach { pinged(it) } }
        }
    }
}
