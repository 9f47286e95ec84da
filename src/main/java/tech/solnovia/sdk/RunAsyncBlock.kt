/*
 * Invokes the block with the SDK scope as its receiver and waits for it in the caller's coroutine,
 * without launching a new one.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope

private suspend fun runAsyncBlock(
    sdkScope: CoroutineScope,
    block: suspend CoroutineScope.() -> Unit,
) = sdkScope.block()
