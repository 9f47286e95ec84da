/*
 * Adapts sdk.updateAndSend to a suspend function type taking a Session and a full-check flag.
 */
package tech.solnovia.sdk

internal class UpdateAndSendScheduler(val sdk: CommonSdk) : suspend (Session, Boolean) -> Any? {
    override suspend fun invoke(session: Session, fullCheck: Boolean): Any? = sdk.updateAndSend(session, fullCheck)
}
