/*
 * Sends a session once its ping job has completed: a full send when lite-plus is enabled, a timed
 * GPS-only send otherwise.
 */
package tech.solnovia.sdk

import kotlinx.coroutines.Deferred
import tech.solnovia.dto.MetricType

internal suspend fun CommonSdk.sendSession(
    pingJob: Deferred<Any?>,
    litePlusEnabled: Boolean,
    session: Session,
) {
    pingJob.await() // make sure ping is finished

    if (litePlusEnabled) {
        sender.send(session)
    } else {
        // Only the GPS-only path records its duration under GPS_SEND_TIME.
        session.metricCollector.measureTime(MetricType.GPS_SEND_TIME) {
            sender.sendGps(session)
        }
    }
}
