/*
 * Turns a response status into a thrown Ktor response exception: every code from 300 to 599
 * throws, and any other code returns normally. Codes 400 to 428 also read the whole body into the
 * message, and for routing-service URLs they first log a warning. Code 429 is raised as
 * ServerResponseException rather than as a client error.
 */
package tech.solnovia.sdk

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.client.statement.request

internal suspend fun configureClientResponseCheck(response: HttpResponse) {
    when (response.status.value) {
        in 300..399 -> throw RedirectResponseException(response, response.status.description)
        in 400..428 -> {
            val errorUrl = response.request.url.toString()
            // Headers missing from the response are dropped, so with only Server set the log shows
            // Server="value".
            if (errorUrl.contains("routing.service.example")) {
                val requiredHeaders = listOf("Server", "X-Cache", "Via")
                val headerString = requiredHeaders
                    .flatMap { name ->
                        response.headers[name]?.let { listOf("$name=\"$it\"") } ?: emptyList()
                    }
                    .joinToString(", ")

                XpointApiImpl.logger.w(
                    "[$errorUrl][#] routing failed with status=${response.status} headers: $headerString"
                )
            }

            // Each raw byte becomes one char directly, with no charset decoding.
            val body = response.readRawBytes().joinToString("") { it.toInt().toChar().toString() }
            throw ClientRequestException(response, response.status.description + ": $body")
        }
        429 -> throw ServerResponseException(response, response.status.description)
        in 430..499 -> throw ClientRequestException(response, response.status.description)
        in 500..599 -> throw ServerResponseException(response, response.status.description)
    }
}
