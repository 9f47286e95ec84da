package tech.solnovia.sdk

import d5.u_2
import d5.y_2

import j5.c_2
import j5.e_2
import j5.h_2

import x0.j_2
import x0.p_2

/**
 * Statuses outside 300..599 return normally; 429 and 5xx throw the same type.
 */
internal suspend fun configureClientResponseCheck(response: c_2) {
    val status = response.f().b0()
    when (status) {
        in 300..399 -> throw u_2(response, response.f().a0())
        in 400..428 -> {
            val errorUrl = e_2.d(response).g0().toString()
            if (errorUrl.contains("routing.service.example")) {
                // Only headers present on the response are listed.
                val requiredHeaders = listOf("Server", "X-Cache", "Via")
                val headerString = requiredHeaders
                    .flatMap { name ->
                        response.a().a(name)?.let { listOf("$name=\"$it\"") } ?: emptyList()
                    }
                    .joinToString(", ")

                val logger: j_2 = XpointApiImpl.logger
                if (logger.d().a() <= p_2.Warn) {
                    logger.g(
                        p_2.Warn, logger.e(), null,
                        "[$errorUrl][#] routing failed with status=${response.f()} headers: $headerString"
                    )
                }
            }

            // Each byte becomes one char, so multibyte UTF-8 bodies are not decoded as text.
            val body = h_2.a(response).joinToString("") { it.toInt().toChar().toString() }
            throw d5.c_2(response, response.f().a0() + ": $body")
        }
        429 -> throw y_2(response, response.f().a0())
        in 430..499 -> throw d5.c_2(response, response.f().a0())
        in 500..599 -> throw y_2(response, response.f().a0())
    }
}
