package tech.solnovia.sdk

/**
 * Sends only the session's GPS data through the shared sender.
 */
private suspend fun CommonSdk.sendGpsFor(session: Session) {
    sender.sendGps(session)
}
