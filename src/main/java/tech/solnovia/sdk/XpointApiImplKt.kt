/*
 * Holds top-level helpers, exposed to Java as XpointApiImplKt: a salted client hash and checks
 * that classify failures.
 */
@file:JvmName("XpointApiImplKt")

package tech.solnovia.sdk

import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

import java.security.MessageDigest
import java.util.Locale

/**
 * Lowercases the client with Locale.ROOT, prepends a fixed prefix and hex-encodes the SHA-256
 * digest, giving 64 characters.
 */
fun getHash(client: String): String =
    MessageDigest.getInstance("SHA-256").digest(("HASH_SALT_PLACEHOLDER" + client.lowercase(Locale.ROOT)).toByteArray())
        .joinToString("") { "%02x".format(it) }

fun isNSURLCancellationException(e: Throwable?): Boolean {
    if (e == null) return false
    val msg = e.message ?: return false
    // Both substrings must appear; a null exception or a null message gives false.
    return msg.contains("Domain=NSURLErrorDomain") && msg.contains("cancelled")
}

/**
 * Any throwable other than ResponseException gives false.
 */
fun isHTTPConflictError(e: Throwable?): Boolean =
    (e as? ResponseException)?.response?.status == HttpStatusCode.Conflict

fun isNotFoundException(e: Throwable?): Boolean =
    (e as? ResponseException)?.response?.status == HttpStatusCode.NotFound
