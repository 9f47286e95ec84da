/*
 * Declares the kotlinx.serialization bodies the SDK exchanges with the back-end, and the kinds of
 * time it measures per session. JurisdictionArea turns into the public API's area through
 * toApiArea, while CommonSdk builds it back from an API area when it asks for a check status. The
 * Items and BatchedItems wrappers carry the GPS, device and Wi-Fi lists that Sender sends.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.sdk.XpointSdkApi

@Serializable
data class JurisdictionArea(val id: String, val name: String) {
    fun toApiArea() = XpointSdkApi.JurisdictionArea(id, name)
}

@Serializable
class JurisdictionAreaDictionaryRequest(val clientBrand: String?)

@Serializable
class JurisdictionAreaDictionaryResponse(val jurisdictionAreas: List<JurisdictionArea>)

/** The location is "latitude,longitude". */
@Serializable
class JurisdictionAreaRequest(val userId: String?, val clientBrand: String?, val deviceIp: String?, val deviceLocation: String?)

@Serializable
class GameTypesRequest(val clientBrand: String?, val jurisdictionArea: JurisdictionArea?)

@Serializable
class GameTypesResponse(val gameTypes: List<String>)

@Serializable
class PingRequest(val host: String)

@Serializable
class CommonRequest(val customData: String?, val jurisdictionArea: JurisdictionArea?)

@Serializable
class ForceCheckStatusRequest(val checkId: String)

@Serializable
class Items<T>(val items: List<T>)

@Serializable
class BatchedItems<T>(val items: List<T>)

@Serializable
class GpsItem(val latitude: Double, val longitude: Double, val accuracy: Double, val timestamp: Long)

@Serializable
class DeviceItem(val platform: String, val osVersion: String, val appVersionFull: String, val serialNumber: String?)

@Serializable
class WiFiItem(val ssid: String?, val bssid: String?, val level: Int)

@Serializable
class AppItem(val packageName: String)

@Serializable
class PcAppItem(val name: String)

@Serializable
class CellItem(val cellId: String)

/**
 * Each pair is a metric type and a duration in milliseconds as recorded by MetricCollector;
 * kotlinx.serialization writes a Pair as an object with first and second.
 */
@Serializable
class MetricRequest(val metrics: List<Pair<MetricType, Long>>)

/**
 * The reason and timestamp come from the denying CheckResult.
 */
@Serializable
class ClientSideDenyRequest(val sessionId: String, val userId: String, val reason: String?, val timestamp: Long)

@Serializable
class SignLogsRequest(val logsId: String)

/**
 * Not annotated, yet kotlinx.serialization still writes enum values by their names.
 */
enum class MetricType { GPS_SEND_TIME, GPS_ACTUALIZE_TIME, CHECK_STATUS_TIME }
