/*
 * Picks the API host for the session's jurisdiction area from the client config and stores it on
 * the session.
 */
package tech.solnovia.sdk

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal suspend fun pingJobBody(session: Session, config: ClientConfig) {
    // Any failure in the area lookup or host selection is swallowed, so the session's host stays
    // as it was.
    runCatching {
        val ja = session.jurisdictionArea()
        val host = config.selectApiForJA(
            ja?.id,
            30.toDuration(DurationUnit.SECONDS)
        )
        session.setApiHost(host)
    }
}
