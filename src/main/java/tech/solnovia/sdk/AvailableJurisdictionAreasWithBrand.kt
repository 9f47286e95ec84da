/*
 * Lists the jurisdiction areas the server offers for a client key and one brand, following the
 * same lookup as the unbranded overload.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.minutes
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaDictionaryResponse

/** Flat list of jurisdiction areas the server currently advertises for [clientKey] and a [clientBrand] */
internal suspend fun CommonSdk.availableJurisdictionAreas(
    clientKey: String,
    clientBrand: String,
): List<XpointSdkApi.JurisdictionArea> {
    val (key, env) = EnvironmentType.splitRawKey(clientKey)
    val apiUrl = clientConfigService.getClientConfig(key, env.routingServiceURL)
        .selectApiForJASelection(15.minutes)
    // The brand parameter is non-null here, so the request always carries a brand filter, unlike
    // the unbranded overload, which sends null.
    val response = xpointApi.jurisdictionAreaDictionary(
        key,
        JurisdictionAreaDictionaryRequest(clientBrand = clientBrand),
        apiUrl,
    ) as JurisdictionAreaDictionaryResponse
    return response.jurisdictionAreas.map { it.toApiArea() }
}
