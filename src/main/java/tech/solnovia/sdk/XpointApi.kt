/*
 * Declares the remote calls the SDK makes. Calls about a running session take the Session plus a
 * request or a batch of items. Configuration, logging and routing calls instead take clientKey,
 * baseUrl or similar strings directly. Every member except setUserAgent suspends, and all return
 * Any? except shouldSendLogs and submitMissingResult, which return Boolean.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.AppItem
import tech.solnovia.dto.BatchedItems
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.GameTypesRequest
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.Items
import tech.solnovia.dto.JurisdictionAreaDictionaryRequest
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.PcAppItem
import tech.solnovia.dto.PingRequest
import tech.solnovia.dto.SignLogsRequest
import tech.solnovia.dto.WiFiItem

/**
 * Several methods take neighbouring String parameters in different orders: jurisdictionArea puts
 * baseUrl first and gameTypes puts clientKey first. Named arguments prevent silent swaps.
 */
internal interface XpointApi {
    /**
     * The only non-suspending member, so it can be called outside a coroutine.
     */
    fun setUserAgent(userAgent: String)

    /**
     * Session-bound calls receive the whole Session, not just its key.
     */
    suspend fun checkStatus(sessionState: Session, request: CommonRequest): Any?

    suspend fun initForce(sessionState: Session, request: CommonRequest): Any?

    suspend fun forceResult(sessionState: Session, request: ForceCheckStatusRequest): Any?

    suspend fun app(sessionState: Session, items: BatchedItems<AppItem>): Any?

    suspend fun pcapp(sessionState: Session, items: BatchedItems<PcAppItem>): Any?

    suspend fun wifi(sessionState: Session, items: BatchedItems<WiFiItem>): Any?

    suspend fun cells(sessionState: Session, items: BatchedItems<CellItem>): Any?

    suspend fun gps(sessionState: Session, items: Items<GpsItem>): Any?

    suspend fun deviceinfo(sessionState: Session, items: Items<DeviceItem>): Any?

    suspend fun metrics(sessionState: Session, request: MetricRequest): Any?

    suspend fun jurisdictionArea(
        baseUrl: String,
        request: JurisdictionAreaRequest,
        clientKey: String
    ): Any?

    suspend fun jurisdictionAreaDictionary(
        clientKey: String,
        request: JurisdictionAreaDictionaryRequest,
        baseUrl: String
    ): Any?

    suspend fun gameTypes(
        clientKey: String,
        request: GameTypesRequest,
        baseUrl: String
    ): Any?

    suspend fun pingapi(
        request: PingRequest,
        baseUrl: String,
        userId: Int? = null,
        clientKey: String
    ): Any?

    suspend fun signLogs(request: SignLogsRequest, clientKey: String): Any?

    suspend fun shouldSendLogs(
        clientKey: String,
        userId: String,
        sessionId: String? = null,
        clientBrand: String? = null,
        appVersionFull: String? = null
    ): Boolean

    /**
     * Takes the logs as raw bytes and needs no Session; buildNumber, clientBrand and
     * appVersionFull may be null.
     */
    suspend fun sendLogs(
        logs: ByteArray,
        clientKey: String,
        logsId: String,
        buildNumber: String?,
        clientBrand: String?,
        appVersionFull: String?
    ): Any?

    suspend fun resolveRoutedEnvironment(
        clientId: String,
        routingServiceUrl: String
    ): Any?

    suspend fun submitMissingResult(
        key: String,
        request: ClientSideDenyRequest,
        randomPart: String
    ): Boolean
}
