// Stand-in for the SDK's back-end (routing service and API host in one), for the tests and the
// example: an HTTP server on 127.0.0.1 that answers from the keys, areas and users it holds.
package tech.solnovia.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import tech.solnovia.dto.*
import tech.solnovia.sdk.CheckResult
import tech.solnovia.sdk.XpointSdkApi

/** An area, its box (south, west, north, east) and game types; a null brand serves every brand. */
class Area(val id: String, val name: String, val box: List<Double>, val gameTypes: List<String>, val brand: String? = null) {
    fun holds(gps: GpsItem) = gps.latitude in box[0]..box[2] && gps.longitude in box[1]..box[3]
}

class Backend(private val keys: Set<String>, private val areas: List<Area>) {
    private var server: HttpServer? = null
    private var port = 0
    val url get() = "http://127.0.0.1:$port"
    val gps = ConcurrentHashMap<String, MutableList<GpsItem>>()
    val devices = ConcurrentHashMap<String, List<DeviceItem>>()
    val wifi = ConcurrentHashMap<String, List<WiFiItem>>()
    val metrics = CopyOnWriteArrayList<Pair<MetricType, Long>>()
    val missing = ConcurrentHashMap<String, ClientSideDenyRequest>()
    val logs = CopyOnWriteArrayList<String>()
    val logsWanted: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val headers = ConcurrentHashMap<String, Headers>()

    /** Starts on the port it had, and points the SDK's PROD routing at it. */
    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        port = server!!.address.port
        System.setProperty("tech.solnovia.routing.PROD", "$url/routing")
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun forBrand(brand: String?) = areas.filter { brand == null || it.brand == null || it.brand == brand }

    private inline fun <reified T> String.read() = Json.decodeFromString<T>(this)

    private inline fun <reified T> answer(value: T) = 200 to Json.encodeToString(value)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        headers[path] = exchange.requestHeaders
        val session = exchange.requestHeaders.getFirst("X-Session-Id").orEmpty()
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, text) = when {
            path == "routing" -> if (query["key"] in keys) 200 to
                """{"apis":[{"host":"$url","pingUrl":"$url/ping","jurisdictionAreas":${Json.encodeToString(areas.map { it.id })}}]}"""
            else 404 to "unknown key"
            path == "ping" -> 200 to "pong"
            exchange.requestHeaders.getFirst("X-Client-Key") !in keys -> 403 to "unknown key"
            path == "dictionary" -> answer(JurisdictionAreaDictionaryResponse(
                forBrand(body.read<JurisdictionAreaDictionaryRequest>().clientBrand).map { JurisdictionArea(it.id, it.name) }))
            path == "gametypes" -> body.read<GameTypesRequest>().let { request ->
                answer(GameTypesResponse(forBrand(request.clientBrand)
                    .filter { request.jurisdictionArea == null || it.id == request.jurisdictionArea.id }
                    .flatMap { it.gameTypes }.distinct()))
            }
            path == "area" -> body.read<JurisdictionAreaRequest>().let { request ->
                val candidates = forBrand(request.clientBrand)
                val location = request.deviceLocation?.split(',')?.map { it.toDouble() }?.let { GpsItem(it[0], it[1], 0.0, 0) }
                val preferable = location?.let { candidates.firstOrNull { area -> area.holds(it) } }
                answer(XpointSdkApi.JurisdictionAreas(preferable?.toApi(), candidates.map { it.toApi() }))
            }
            path == "gps" -> 200 to gps.computeIfAbsent(session) { CopyOnWriteArrayList() }.addAll(body.read<Items<GpsItem>>().items).toString()
            path == "deviceinfo" -> 200 to devices.put(session, body.read<Items<DeviceItem>>().items).toString()
            path == "wifi" -> 200 to wifi.put(session, body.read<BatchedItems<WiFiItem>>().items).toString()
            path == "metrics" -> 200 to metrics.addAll(body.read<MetricRequest>().metrics).toString()
            path == "status" -> answer(verdict(session, body.read<CommonRequest>().jurisdictionArea))
            path == "missing" -> if (missing.putIfAbsent(query.getValue("randomPart"), body.read()) == null) 200 to "stored" else 409 to "known"
            path == "shouldSendLogs" -> 200 to (query["userId"] in logsWanted).toString()
            path == "logs" -> 200 to logs.add(body).toString()
            else -> 404 to "no such call"
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Allowed when the session's newest GPS lies in its area (any area, when it has none). */
    private fun verdict(session: String, area: JurisdictionArea?): CheckResult {
        val newest = gps[session]?.maxByOrNull { it.timestamp }
        val inArea = areas.filter { area == null || it.id == area.id }.any { newest != null && it.holds(newest) }
        val reason = if (newest == null) "no location" else if (inArea) null else "outside the area"
        return CheckResult(inArea, reason, System.currentTimeMillis())
    }

    private fun Area.toApi() = XpointSdkApi.JurisdictionArea(id, name)
}
