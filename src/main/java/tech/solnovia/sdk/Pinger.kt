package tech.solnovia.sdk

import tech.solnovia.dto.PingRequest

internal class Pinger(private val xpointApi: XpointApi) {
    /** Pings [host] at [pingUrl] up to [attempts] times; throws what the last attempt threw. */
    suspend fun performPing(userId: Int?, host: String, attempts: Int, pingUrl: String) {
        repeat(attempts - 1) {
            if (runCatching { xpointApi.pingapi(PingRequest(host), pingUrl, userId, "") }.isSuccess) return
        }
        xpointApi.pingapi(PingRequest(host), pingUrl, userId, "")
    }
}
