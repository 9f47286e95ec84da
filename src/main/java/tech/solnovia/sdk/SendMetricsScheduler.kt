/*
 * Adapts sdk.sendMetrics to a suspend function type taking a Session.
 */
package tech.solnovia.sdk

internal class SendMetricsScheduler(val sdk: CommonSdk) : suspend (Session) -> Any? {
    override suspend fun invoke(session: Session): Any? = sdk.sendMetrics(session)
}
