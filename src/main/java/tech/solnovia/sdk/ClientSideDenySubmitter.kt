package tech.solnovia.sdk

import java.util.concurrent.ConcurrentLinkedQueue
import tech.solnovia.dto.ClientSideDenyRequest
import tech.solnovia.uuid

/** Told of each client-side deny that a session's check gives. */
internal typealias ClientSideDenyListener = suspend (session: Session, result: CheckResult) -> Unit

/** Submits client-side denies; what can't be submitted is stored and sent by [submitStored]. */
internal class ClientSideDenySubmitter(private val xpointApi: XpointApi) {
    internal class Stored(val clientKey: String, val request: ClientSideDenyRequest, val randomPart: String)

    internal val stored = ConcurrentLinkedQueue<Stored>()

    suspend fun trySubmit(session: Session, result: CheckResult, clientKey: String) {
        val deny = Stored(clientKey, ClientSideDenyRequest(session.sessionId(), session.userId(), result.reason, result.timestamp), uuid())
        if (!submit(deny)) stored.add(deny)
    }

    suspend fun submitStored() = stored.forEach { if (submit(it)) stored.remove(it) }

    // A conflict means the back-end knows the result already.
    private suspend fun submit(deny: Stored): Boolean = try {
        xpointApi.submitMissingResult(deny.clientKey, deny.request, deny.randomPart)
    } catch (e: Exception) {
        isHTTPConflictError(e)
    }
}
