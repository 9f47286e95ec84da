@file:JvmName("XpointApiImplKt")

package tech.solnovia.sdk

import U4.a_2
import U4.f_2

import d5.v_2

import java.util.Locale

import m5.w_2

/**
 * Locale.ROOT keeps the hash independent of the device locale.
 */
fun getHash(client: String): String =
    a_2.b(f_2.a(("HASH_SALT_PLACEHOLDER" + client.lowercase(Locale.ROOT)).toByteArray()))

/**
 * A null throwable or message gives false.
 */
fun isNSURLCancellationException(e: Throwable?): Boolean {
    if (e == null) return false
    val msg = e.message ?: return false
    return msg.contains("Domain=NSURLErrorDomain") && msg.contains("cancelled")
}

/**
 * Any throwable other than v_2 gives false.
 */
fun isHTTPConflictError(e: Throwable?): Boolean =
    (e as? v_2)?.a()?.f() == w_2.c.d()

fun isNotFoundException(e: Throwable?): Boolean =
    (e as? v_2)?.a()?.f() == w_2.c.x()
