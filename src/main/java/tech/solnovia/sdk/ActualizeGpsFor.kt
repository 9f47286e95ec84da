/*
 * Refreshes GPS through the environment, using the session's work period and metric collector.
 */
package tech.solnovia.sdk

internal suspend fun CommonSdk.actualizeGpsFor(session: Session) {
    environment.actualizeGps(session.workPeriod(), session.metricCollector)
}
