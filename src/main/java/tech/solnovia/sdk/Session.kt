/*
 * Holds one session's key, its settings, queued extra GPS points and measured times, and runs its
 * checks. start stores the two schedulers from the SDK and fixes the start time; until then check
 * throws, and the periodic loop waits until that time. A check calls the update-and-send scheduler
 * as a function and then sends metrics, so results flow back through CommonSdk.updateAndSend. The
 * public setters return the session itself and can be chained; stop ends the periodic loop and
 * tells the owner through whenSessionStopped.
 */
package tech.solnovia.sdk

import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tech.solnovia.dto.GpsItem

/**
 * A session of the SDK. Until the SDK starts it, handing it its schedulers, it runs no check;
 * a start delayed by [delayedStart] holds back its periodic checks until then.
 */
internal class Session(
    private val delayedStart: Duration?,
    val key: SessionKey,
    val appVersionFull: String,
    val osVersion: String,
    val platform: String,
    val serialNumber: String?,
    private val currentTimeMillis: () -> Long,
    private val whenSessionStopped: () -> Unit,
    @Suppress("unused") private val clientConfigService: ClientConfigService?,
    val clientSideDenyListener: ClientSideDenyListener?,
) : XpointSdkExtendedApi.Session {
    val metricCollector = MetricCollector()
    val additionalGps = ConcurrentLinkedQueue<GpsItem>()

    /**
     * Changed only through setApiHost; volatile because checks run on other threads.
     */
    @Volatile var apiHost: String? = null
        private set
    @Volatile var userAgent: String? = null
        private set
    @Volatile var webVersion: String? = null
        private set
    @Volatile var lastResult: CheckResult? = null

    @Volatile private var customData: String? = null
    @Volatile private var jurisdictionArea: XpointSdkApi.JurisdictionArea? = null
    /**
     * Set to false only by stop; nothing here sets it back to true.
     */
    @Volatile private var active = true
    /**
     * Null means the session is not started; start sets it once.
     */
    @Volatile private var startsAt: Long? = null
    @Volatile private var updateAndSend: UpdateAndSendScheduler? = null
    @Volatile private var sendMetrics: SendMetricsScheduler? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val periodicChecker = Periodic()

    fun start(updateAndSend: UpdateAndSendScheduler, sendMetrics: SendMetricsScheduler) {
        // The first start wins; later calls keep the schedulers and start time already set.
        if (startsAt != null) return
        this.updateAndSend = updateAndSend
        this.sendMetrics = sendMetrics
        // Example: with a 5 s delay started at time 1000, startsAt is 6000; with no delay it is
        // the current time.
        startsAt = currentTimeMillis() + (delayedStart?.inWholeMilliseconds ?: 0)
    }

    /**
     * False before start, and also false while a delayed start is still pending.
     */
    fun hasStarted() = startsAt?.let { currentTimeMillis() >= it } ?: false

    fun isActive() = active

    fun stop() {
        active = false
        periodicChecker.stop()
        whenSessionStopped()
    }

    fun nextIntervalCheckTime(): Long? = periodicChecker.nextCheck

    /**
     * Only the settings are copied; the metrics, the GPS queue, the last result and the API host
     * are not.
     */
    fun copyFields(other: Session) {
        customData = other.customData
        jurisdictionArea = other.jurisdictionArea
        userAgent = other.userAgent
        webVersion = other.webVersion
    }

    /** A location fix older than the check interval no longer counts. */
    fun workPeriod(): Duration = periodicChecker.timeoutMs.milliseconds

    fun setApiHost(host: String) {
        apiHost = host
    }

    /**
     * Throws IllegalStateException when the key holds no session id.
     */
    override fun sessionId() = checkNotNull(key.sessionId)
    override fun userId() = key.userId
    override fun clientKey() = key.clientKey
    override fun clientBrand() = key.clientBrand
    override fun customData() = customData
    override fun customData(customData: String?) = apply { this.customData = customData }
    override fun jurisdictionArea() = jurisdictionArea
    override fun jurisdictionArea(jurisdictionArea: XpointSdkApi.JurisdictionArea?) = apply { this.jurisdictionArea = jurisdictionArea }
    override fun userAgent(userAgent: String?) = apply { this.userAgent = userAgent }
    override fun webVersion(webVersion: String?) = apply { this.webVersion = webVersion }

    /** Sends the coordinates now; what can't be sent goes with the next check. */
    override fun additionalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long) {
        additionalGps.add(GpsItem(latitude, longitude, accuracy, timestamp))
        // Blocks the caller; failures are swallowed, and the point stays in additionalGps, which
        // Sender.sendGps sends and then clears.
        runBlocking { runCatching { updateAndSend?.sdk?.sendGpsFor(this@Session) } }
    }

    override fun deleteSession() {
        // A started session is deleted through the SDK; one that never started is only stopped
        // here.
        updateAndSend?.sdk?.deleteSession(this) ?: stop()
    }

    override fun checker(): XpointSdkApi.Checker = SessionChecker(true)
    override fun checkerLite(): XpointSdkApi.Checker = SessionChecker(false)
    override fun periodicChecker(): XpointSdkApi.PeriodicChecker = periodicChecker

    suspend fun check(fullCheck: Boolean): CheckResult {
        // Before start there is no scheduler, so this throws IllegalStateException "Session not
        // started".
        val result = checkNotNull(updateAndSend) { "Session not started" }(this, fullCheck) as CheckResult
        // A failed metrics send is ignored, so the check still returns its result.
        runCatching { sendMetrics?.invoke(this) }
        return result
    }

    private inner class SessionChecker(private val fullCheck: Boolean) : XpointSdkApi.Checker {
        override fun check() = check(fullCheck)
        /**
         * runBlocking blocks the calling thread until the whole check is done.
         */
        override fun check(fullCheck: Boolean) = runBlocking { this@Session.check(fullCheck) }
    }

    private inner class Periodic : XpointSdkApi.PeriodicChecker {
        /**
         * Also the interval that workPeriod reports, 60 s by default.
         */
        @Volatile var timeoutMs = DEFAULT_CHECK_INTERVAL_MS
        @Volatile var nextCheck: Long? = null
        @Volatile private var callback: ((CheckResult) -> Unit)? = null
        @Volatile private var job: Job? = null

        override val isActive get() = job?.isActive == true

        override fun lastResult() = checkNotNull(lastResult) { "No check yet" }

        override fun timeout(timeoutMs: Long) = apply { this.timeoutMs = timeoutMs }

        override fun resultCallback(resultCallback: ((CheckResult) -> Unit)?) {
            callback = resultCallback
        }

        override fun start(resultCallback: (CheckResult) -> Unit) {
            // The callback is replaced even when the loop is already running, so a second start
            // swaps it without launching another loop.
            callback = resultCallback
            if (isActive) return
            job = scope.launch {
                // Waits until the session's start time; a past or absent start time gives a delay
                // of zero or less, which returns at once.
                delay((startsAt ?: currentTimeMillis()) - currentTimeMillis())
                while (true) {
                    // The next time is taken before the check, so the interval runs from one start
                    // to the next: with 60000 ms and a 4000 ms check, the wait is 56000 ms, and a
                    // check that runs longer leads straight into the next.
                    val next = currentTimeMillis() + timeoutMs
                    nextCheck = next
                    // Periodic checks are always full checks.
                    val result = check(true)
                    callback?.invoke(result)
                    delay(next - currentTimeMillis())
                }
            }
        }

        override fun stop() {
            // The cancelled job makes isActive false, so start can launch a new loop.
            job?.cancel()
        }
    }

    companion object {
        const val DEFAULT_CHECK_INTERVAL_MS = 60_000L
    }
}
