package tech.solnovia.sdk

import x0.Logger
import x0.Severity

/**
 * Forwards each log call to the callback as one string; severity and tag are not included.
 */
private class LoggingCallback(private val callback: (message: String) -> Unit) : Logger() {
    override fun log(severity: Severity, message: String, tag: String, e: Throwable?) {
        val text = buildString {
            append(message)
            // The stack trace goes on its own line after the message, only when a throwable is
            // given.
            e?.let {
                appendLine()
                append(it.stackTraceToString())
            }
        }
        callback(text)
    }
}
