/*
 * Lists the jurisdiction areas the server offers for a client key, without a brand filter, by
 * querying the API that the client config picks for area selection.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.minutes
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse

/** Flat list of jurisdiction areas the server currently advertises for [clientKey]. */
internal suspend fun CommonSdk.availableJurisdictionAreas(clientKey: String): List<XpointSdkApi.JurisdictionArea> {
    val (key, env) = EnvironmentType.splitRawKey(clientKey)
    val apiUrl = clientConfigService.getClientConfig(key, env.routingServiceURL)
        .selectApiForJASelection(15.minutes)
    val response = xpointApi.jurisdictionAreaDictionary(
        key,
        JurisdictionAreaDictionaryRequest(clientBrand = null),
        apiUrl,
    ) as JurisdictionAreaDictionaryResponse
    // Each server area is converted by toApiArea into the public type, keeping the server's order.
    return response.jurisdictionAreas.map { it.toApiArea() }
}
