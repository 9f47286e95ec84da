package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import tech.solnovia.AtomicReference

/** Runs [apiCall] in this scope. Updates either [resultRef] or [exceptionRef] depending on the result of [apiCall] */
internal suspend fun CoroutineScope.doApiCall(
    resultRef: AtomicReference<Any?>,
    apiCall: suspend CoroutineScope.() -> Any?,
    exceptionRef: AtomicReference<Throwable?>,
) {
    // Exactly one ref is written per call; the other keeps whatever value it held before.
    try {
        resultRef.value = apiCall()
    } catch (e: Throwable) {
        exceptionRef.value = e
    }
}
