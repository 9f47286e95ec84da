/*
 * Adapts Kermit logging to a plain string callback, so each log call becomes a single text
 * message.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity

internal class LoggingCallback(private val callback: (message: String) -> Unit) : LogWriter() {
    override fun log(severity: Severity, message: String, tag: String, e: Throwable?) {
        // Severity and tag are dropped; a throwable adds a newline and then its full stack trace
        // after the message.
        val text = buildString {
            append(message)
            e?.let {
                appendLine()
                append(it.stackTraceToString())
            }
        }
        callback(text)
    }
}
