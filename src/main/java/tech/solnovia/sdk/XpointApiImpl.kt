/*
 * Implements the back-end API as Ktor calls over OkHttp with JSON bodies. Every request passes
 * through identify, which adds the client key, a user agent and, for session calls, the session
 * headers. Session calls build their URL from the session's API host and record that host under
 * the client key. The log, missing-result and other host-less calls look that host up, so one
 * session call per client key must come first. Responses pass through a validator before any body
 * is read.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import tech.solnovia.dto.*

/**
 * XpointApi over HTTP. Session-scoped calls go to the session's API host; the calls that name
 * neither a host nor a session go to the host that last served their client key.
 */
internal class XpointApiImpl : XpointApi {
    // One client serves all calls; unknown JSON keys in responses are skipped instead of failing
    // decoding.
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        // Runs on every response; as StartTest shows, statuses such as 302, 400 or 503 become Ktor
        // response exceptions, while 200 and 600 pass through.
        HttpResponseValidator { validateResponse { configureClientResponseCheck(it) } }
    }

    // Written by setUserAgent and read on other threads as requests are built, hence volatile.
    @Volatile
    private var userAgent: String? = null

    // Client key to the API host a session call last used; a concurrent map, as calls may write
    // and read it at once.
    private val apiHosts = ConcurrentHashMap<String, String>()

    override fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    private fun HttpRequestBuilder.identify(clientKey: String, session: Session? = null) {
        // The client key goes on every request; a session's own user agent wins over the SDK-wide
        // one, and with neither, no User-Agent header is set here.
        header("X-Client-Key", clientKey)
        (session?.userAgent ?: userAgent)?.let { header(HttpHeaders.UserAgent, it) }
        // Session headers only for session-scoped calls; X-Web-Version only when the session has
        // one.
        session?.let {
            header("X-Session-Id", it.sessionId())
            header("X-User-Id", it.userId())
            it.webVersion?.let { webVersion -> header("X-Web-Version", webVersion) }
        }
    }

    // Inline with a reified type so setBody keeps the full type of body, generic ones like
    // BatchedItems<AppItem> included, for JSON serialization.
    private suspend inline fun <reified T> post(url: String, clientKey: String, body: T, session: Session? = null): HttpResponse =
        client.post(url) {
            identify(clientKey, session)
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    private suspend inline fun <reified T> post(session: Session, path: String, body: T): HttpResponse {
        // Fails before any request when the session has no API host.
        val host = session.apiHost ?: throw XpointSdkException("No API host for session ${session.sessionId()}")
        // Recorded even if the post then fails; hostFor reads it for calls that carry only a
        // client key.
        apiHosts[session.key.clientKey] = host
        return post("$host/$path", session.key.clientKey, body, session)
    }

    // Throws for a client key that no session call has used yet, e.g. sending logs before the
    // first status check.
    private fun hostFor(clientKey: String) = apiHosts[clientKey] ?: throw XpointSdkException("No API host for $clientKey")

    override suspend fun checkStatus(sessionState: Session, request: CommonRequest) =
        post(sessionState, "status", request).body<CheckResult>()

    override suspend fun initForce(sessionState: Session, request: CommonRequest) =
        post(sessionState, "initForce", request)

    override suspend fun forceResult(sessionState: Session, request: ForceCheckStatusRequest) =
        post(sessionState, "forceResult", request)

    override suspend fun app(sessionState: Session, items: BatchedItems<AppItem>) = post(sessionState, "app", items)

    override suspend fun pcapp(sessionState: Session, items: BatchedItems<PcAppItem>) = post(sessionState, "pcapp", items)

    override suspend fun wifi(sessionState: Session, items: BatchedItems<WiFiItem>) = post(sessionState, "wifi", items)

    override suspend fun cells(sessionState: Session, items: BatchedItems<CellItem>) = post(sessionState, "cells", items)

    override suspend fun gps(sessionState: Session, items: Items<GpsItem>) = post(sessionState, "gps", items)

    override suspend fun deviceinfo(sessionState: Session, items: Items<DeviceItem>) = post(sessionState, "deviceinfo", items)

    override suspend fun metrics(sessionState: Session, request: MetricRequest) = post(sessionState, "metrics", request)

    override suspend fun jurisdictionArea(baseUrl: String, request: JurisdictionAreaRequest, clientKey: String) =
        post("$baseUrl/area", clientKey, request).body<XpointSdkApi.JurisdictionAreas>()

    override suspend fun jurisdictionAreaDictionary(clientKey: String, request: JurisdictionAreaDictionaryRequest, baseUrl: String) =
        post("$baseUrl/dictionary", clientKey, request).body<JurisdictionAreaDictionaryResponse>()

    override suspend fun gameTypes(clientKey: String, request: GameTypesRequest, baseUrl: String) =
        post("$baseUrl/gametypes", clientKey, request).body<GameTypesResponse>()

    // Posts to baseUrl as given, with no path appended, and returns the raw body text.
    override suspend fun pingapi(request: PingRequest, baseUrl: String, userId: Int?, clientKey: String) =
        post(baseUrl, clientKey, request).bodyAsText()

    override suspend fun signLogs(request: SignLogsRequest, clientKey: String) = post("${hostFor(clientKey)}/signLogs", clientKey, request)

    // Kotlin's toBoolean is true only for "true" in any letter case; a body of "yes" or "1" reads
    // as false.
    override suspend fun shouldSendLogs(
        clientKey: String,
        userId: String,
        sessionId: String?,
        clientBrand: String?,
        appVersionFull: String?
    ): Boolean = client.get("${hostFor(clientKey)}/shouldSendLogs") {
        identify(clientKey)
        parameter("userId", userId)
        parameter("sessionId", sessionId)
        parameter("clientBrand", clientBrand)
        parameter("appVersionFull", appVersionFull)
    }.bodyAsText().toBoolean()

    override suspend fun sendLogs(
        logs: ByteArray,
        clientKey: String,
        logsId: String,
        buildNumber: String?,
        clientBrand: String?,
        appVersionFull: String?
    ) = client.post("${hostFor(clientKey)}/logs") {
        identify(clientKey)
        parameter("logsId", logsId)
        parameter("buildNumber", buildNumber)
        parameter("clientBrand", clientBrand)
        parameter("appVersionFull", appVersionFull)
        // Raw bytes as the body, with no JSON content type set, unlike the post helper.
        setBody(logs)
    }

    override suspend fun resolveRoutedEnvironment(clientId: String, routingServiceUrl: String) =
        client.get(routingServiceUrl) {
            identify(clientId)
            // The client id goes both in the X-Client-Key header and as the key query parameter;
            // the body text is returned unparsed.
            parameter("key", clientId)
        }.bodyAsText()

    // True for a 2xx status; statuses the validator turns into exceptions reach the caller as
    // exceptions, not as false.
    override suspend fun submitMissingResult(key: String, request: ClientSideDenyRequest, randomPart: String) =
        post("${hostFor(key)}/missing?randomPart=$randomPart", key, request).status.isSuccess()

    companion object {
        val logger = Logger.withTag("XpointApi")
    }
}
