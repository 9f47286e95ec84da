package tech.solnovia.sdk

/**
 * Usable as a suspend (Session, Boolean) callback; both arguments go unchanged to
 * sdk.updateAndSend.
 */
internal class UpdateAndSendScheduler(val sdk: CommonSdk) : suspend (Session, Boolean) -> Any? {
    override suspend fun invoke(p1: Session, p2: Boolean): Any? = sdk.updateAndSend(p1, p2)
}
