/*
 * Fetches the game types the server offers for a client key, optionally narrowed by jurisdiction
 * area and brand, by having the client config pick an API and sending one request to it.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.minutes
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.GameTypesResponse
import tech.solnovia.dto.JurisdictionArea

/**
 * Flat list of [GameType]s the server currently advertises for [clientKey] in [jurisdictionArea],
 * optionally scoped to a [clientBrand].
 */
internal suspend fun CommonSdk.availableGameTypes(
    clientKey: String,
    jurisdictionArea: XpointSdkApi.JurisdictionArea?,
    clientBrand: String?,
): List<GameType> {
    val (key, env) = EnvironmentType.splitRawKey(clientKey)
    val apiUrl = clientConfigService.getClientConfig(key, env.routingServiceURL)
        .selectApiForJA(jurisdictionArea?.id, 15.minutes)
    val response = xpointApi.gameTypes(
        key,
        GameTypesRequest(
            clientBrand = clientBrand,
            jurisdictionArea = jurisdictionArea?.let {
                JurisdictionArea(id = it.id, name = it.name)
            },
        ),
        apiUrl,
    ) as GameTypesResponse
    // Entries for which GameType.byName yields null are dropped, so names the server sends that
    // match no GameType never reach callers.
    return response.gameTypes.mapNotNull { GameType.byName(it) }
}
