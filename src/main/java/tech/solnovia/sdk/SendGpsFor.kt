/*
 * Sends the session's GPS data through the SDK sender.
 */
package tech.solnovia.sdk

internal suspend fun CommonSdk.sendGpsFor(session: Session) {
    sender.sendGps(session)
}
