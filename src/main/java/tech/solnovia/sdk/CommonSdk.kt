/*
 * Implements the SDK's public API on top of the platform services in sdkApi, wiring one back-end
 * client into the client-config, sending, deny-submitting and session-managing parts. Blocking API
 * methods hand their suspend work to call, which runs it on the caller's thread with runBlocking
 * and rethrows its failure. Sessions are opened through the session manager and started with
 * schedulers bound to this object, so each check comes back into updateAndSend. That method gets
 * the client config, refreshes GPS, sends the device data while a ping runs, then asks for the
 * status; any failure becomes a client-side deny passed to the session's listener. The update
 * methods must set a client key and user id before start, login or the stored-area lookup, which
 * otherwise throw.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tech.solnovia.AtomicReference
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.JurisdictionAreaRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType
import tech.solnovia.uuid
import tech.solnovia.dto.JurisdictionArea as DtoJurisdictionArea
import tech.solnovia.sdk.Session as SessionState
import tech.solnovia.sdk.XpointSdkExtendedApi.Session as ExtendedSession
import tech.solnovia.sdk.availableJurisdictionAreas as jurisdictionAreasOf
import tech.solnovia.sdk.availableGameTypes as gameTypesOf
import tech.solnovia.sdk.host as lookupHost

abstract class CommonSdk(sdkApi: XpointSdkServices) : XpointSdkExtendedApi {
    internal val environment = sdkApi
    internal val logger = Logger.withTag("XpointSdk")
    /**
     * Null until the first connectivity result; connectionStatusCallback drops nulls, so callbacks
     * only see known states.
     */
    internal val connectivityStatusFlow = MutableStateFlow<Boolean?>(null)
    /**
     * SupervisorJob keeps one failing child, such as a start attempt, from cancelling the
     * connectivity loop and the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val xpointApi: XpointApi = XpointApiImpl()
    internal val clientConfigService = ClientConfigServiceImpl(
        State(connectivityStatusFlow), xpointApi, Dispatchers.IO, Pinger(xpointApi), System::currentTimeMillis
    )
    internal val sender = Sender(xpointApi, sdkApi)
    internal val clientSideDenySubmitter = ClientSideDenySubmitter(xpointApi)
    /**
     * The trailing lambda is the deny listener: it submits a session's client-side denies under
     * that session's split client key.
     */
    private val sessionManager = SessionManager(
        sdkApi.platform, sdkApi.appVersionFull, sdkApi.osVersion, sdkApi::deviceId, System::currentTimeMillis,
        clientConfigService, ::doOnNoActiveSessions
    ) { session, result -> trySubmitDeny(session, result, session.key.clientKey) }

    /**
     * These are written by the update methods from any thread, so each is volatile.
     */
    @Volatile private var clientKey: String? = null
    @Volatile private var userId: String? = null
    @Volatile private var customData: String? = null
    @Volatile private var clientBrand: String? = null
    @Volatile private var defaultSession: SessionState? = null
    @Volatile private var statusJob: Job? = null
    /**
     * Null until enableAutoLogSubmission gives it a buffer; submitLogs does nothing while it is
     * null.
     */
    @Volatile private var logs: StringBuffer? = null

    init {
        // Checks connectivity at once and then every 30 seconds for as long as the scope lives.
        scope.launch {
            while (true) {
                checkConnectivity()
                delay(CONNECTIVITY_CHECK_INTERVAL)
            }
        }
    }

    /** Runs [apiCall] to its end on this thread and gives its result, or throws what it threw. */
    private fun <T> call(apiCall: suspend CoroutineScope.() -> T): T {
        // These are the project's volatile holders; doApiCall fills one of them, and a captured
        // exception is rethrown once runBlocking returns.
        val resultRef = AtomicReference<Any?>(null)
        val exceptionRef = AtomicReference<Throwable?>(null)
        runBlocking { doApiCall(resultRef, apiCall, exceptionRef) }
        exceptionRef.value?.let { throw it }
        // The cast is unchecked, so a result of the wrong type fails only where the caller uses
        // it.
        @Suppress("UNCHECKED_CAST")
        return resultRef.value as T
    }

    fun updateClientKey(clientKey: String) { this.clientKey = clientKey }
    fun updateUserId(userId: String) { this.userId = userId }
    fun updateCustomData(customData: String?) { this.customData = customData }
    fun updateClientBrand(clientBrand: String) { this.clientBrand = clientBrand }

    /**
     * The key is checked first, so with both missing the message names the client key.
     */
    private fun stored(): Pair<String, String> =
        (clientKey ?: throw XpointSdkException("No client key")) to (userId ?: throw XpointSdkException("No user id"))

    internal open fun checkIfInitiated() {
        stored()
    }

    /** Checks that the stored credentials are complete and the stored key valid. */
    fun start(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // Runs on the IO scope, so onSuccess and onError are called on a background thread, not
        // the caller's.
        scope.launch {
            try {
                checkIfInitiated()
                if (!checkClientKey(stored().first)) throw XpointSdkException("Invalid client key")
                onSuccess()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /** Starts the default session for the stored key and user, in the area suitable for the device. */
    open fun login(deviceIp: String, deviceLocation: String?, sessionId: String?) {
        val (rawKey, userId) = stored()
        val (key, env) = EnvironmentType.splitRawKey(rawKey)
        // The raw key is split, so the session holds the bare key and its environment, e.g. "abc"
        // and PROD for "abc".
        val (session, _) = sessionManager.createOrGetForStarting(SessionKey(key, userId, sessionId, clientBrand, env), false)
        session.customData(customData)
        // This blocks through call; with no suitable area or no preferred area the session keeps
        // the area it had.
        suitableJurisdictionArea(deviceIp = deviceIp, deviceLocation = deviceLocation)?.preferableArea?.let { session.jurisdictionArea(it) }
        session.start(UpdateAndSendScheduler(this), SendMetricsScheduler(this))
        defaultSession = session
    }

    open fun wageringEnd(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // Runs synchronously despite its callbacks; with no default session onError gets "No
        // session".
        try {
            (defaultSession ?: throw XpointSdkException("No session")).deleteSession()
            onSuccess()
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * An empty hook that the session manager calls; subclasses may override it.
     */
    open fun doOnNoActiveSessions() {
    }

    override fun version() = VERSION

    override fun buildVersion() = BUILD_VERSION

    override fun deviceId() = environment.deviceId()

    /**
     * Any exception, including a network failure, turns into false.
     */
    override fun isClientKeyValid(clientKey: String) = runCatching { call { checkClientKey(clientKey) } }.getOrDefault(false)

    override fun isClientKeyValidUnsafe(clientKey: String) =
        runCatching { call { checkClientKeyUnsafe(clientKey) } }.getOrDefault(false)

    override fun startDataCollection() {
        // Without location permission nothing is subscribed, and nothing here tries again later.
        if (environment.permissionChecker.hasLocationPermissions) {
            environment.subscribeLocationUpdates(
                XpointSdk.LOCATION_UPDATE_INTERVAL_MS, XpointSdk.LOCATION_FASTEST_UPDATE_INTERVAL_MS
            )
        }
    }

    override fun updateUserAgent(userAgent: String) = xpointApi.setUserAgent(userAgent)

    override fun connectionStatusCallback(callback: (connected: Boolean) -> Unit) {
        // The earlier collector is cancelled so that only the newest callback receives status
        // changes.
        statusJob?.cancel()
        statusJob = scope.launch { connectivityStatusFlow.filterNotNull().collect { callback(it) } }
    }

    override fun loggingCallback(logLevel: Severity, callback: (String) -> Unit) {
        // The minimum severity is global to Logger, and each call adds another writer, so two
        // calls deliver every line twice.
        Logger.setMinSeverity(logLevel)
        Logger.addLogWriter(LoggingCallback(callback))
    }

    override fun enableAutoLogSubmission() {
        // A second call keeps the existing buffer instead of adding a second writer.
        if (logs != null) return
        val buffer = StringBuffer()
        logs = buffer
        Logger.addLogWriter(LoggingCallback { buffer.appendLine(it) })
    }

    private fun open(clientKey: String, userId: String, sessionId: String?, customData: String?, isDefault: Boolean): SessionState {
        val (key, env) = EnvironmentType.splitRawKey(clientKey)
        // A null customData is skipped, so reopening an existing session does not clear its data;
        // Session.start ignores a second start, so the first schedulers stay.
        return sessionManager.createOrGet(SessionKey(key, userId, sessionId, this.clientBrand, env)).also { session ->
            customData?.let { session.customData(it) }
            session.start(UpdateAndSendScheduler(this), SendMetricsScheduler(this))
            if (isDefault) defaultSession = session
        }
    }

    override fun defaultSession(clientKey: String, userId: String): ExtendedSession =
        open(clientKey, userId, null, null, true)

    override fun defaultSession(clientKey: String, userId: String, customData: String?): ExtendedSession =
        open(clientKey, userId, null, customData, true)

    override fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String): ExtendedSession =
        open(clientKey, userId, sessionId, null, true)

    override fun defaultSessionWithId(
        clientKey: String, userId: String, sessionId: String, customData: String?
    ): ExtendedSession = open(clientKey, userId, sessionId, customData, true)

    override fun defaultSession(): ExtendedSession? = defaultSession

    override fun session(clientKey: String, userId: String): ExtendedSession =
        open(clientKey, userId, null, null, false)

    override fun session(clientKey: String, userId: String, customData: String?): ExtendedSession =
        open(clientKey, userId, null, customData, false)

    override fun externalSession(clientKey: String, userId: String, sessionId: String): ExtendedSession =
        open(clientKey, userId, sessionId, null, false)

    override fun externalSession(
        clientKey: String, userId: String, sessionId: String, customData: String?
    ): ExtendedSession = open(clientKey, userId, sessionId, customData, false)

    override fun sessionById(sessionId: String): ExtendedSession? = sessionManager.getBy(sessionId)

    override fun activeSessions(): List<ExtendedSession> = sessionManager.activeSessions().toList()

    override fun stopPeriodicSessions() = sessionManager.activeSessions().forEach { it.periodicChecker().stop() }

    internal fun deleteSession(session: SessionState) {
        sessionManager.deleteSession(session)
        // Identity comparison, so the default is cleared only when this exact session object is
        // deleted.
        if (defaultSession === session) defaultSession = null
    }

    /** The brand of the user's session under the key, else the SDK's own. */
    private fun brandFor(clientKey: String, userId: String?): String? {
        // Active sessions hold the split key, so "abc:PROD" is compared as "abc".
        val key = EnvironmentType.splitRawKey(clientKey).first
        // The first matching active session wins; if its brand is null the SDK-wide brand is used.
        return sessionManager.activeSessions().firstOrNull { it.key.clientKey == key && it.userId() == userId }
            ?.clientBrand() ?: clientBrand
    }

    override fun availableJurisdictionAreas(clientKey: String) = call { jurisdictionAreasOf(clientKey) }

    override fun availableJurisdictionAreas(clientKey: String, userId: String) = call {
        // With no brand known, the lookup without a brand is used.
        brandFor(clientKey, userId)?.let { jurisdictionAreasOf(clientKey, it) } ?: jurisdictionAreasOf(clientKey)
    }

    override fun availableGameTypes(
        clientKey: String, userId: String?, jurisdictionArea: XpointSdkApi.JurisdictionArea?
    ) = call { gameTypesOf(clientKey, jurisdictionArea, brandFor(clientKey, userId)) }

    override fun suitableJurisdictionArea(clientKey: String, userId: String?) = call {
        // The last location is formatted as "latitude,longitude", e.g. "40.71,-74.0"; with no fix
        // it is null.
        suitableArea(clientKey, userId, null, environment.lastLocation?.let { "${it.latitude},${it.longitude}" })
    }

    /** The suitable area for the stored key and user. */
    internal fun suitableJurisdictionArea(deviceIp: String?, deviceLocation: String?) = call {
        val (key, user) = stored()
        suitableArea(key, user, deviceIp, deviceLocation)
    }

    private suspend fun suitableArea(
        clientKey: String, userId: String?, deviceIp: String?, deviceLocation: String?
    ): XpointSdkApi.JurisdictionAreas? {
        val (key, env) = EnvironmentType.splitRawKey(clientKey)
        // Any host may answer this query; hosts whose last good ping is over 15 minutes old are
        // pinged again, and if none answers an XpointSdkException is thrown.
        val apiUrl = clientConfigService.getClientConfig(key, env.routingServiceURL).selectApiForJASelection(15.minutes)
        // brandFor is given the raw key because it splits the key itself.
        val request = JurisdictionAreaRequest(userId, brandFor(clientKey, userId), deviceIp, deviceLocation)
        return xpointApi.jurisdictionArea(apiUrl, request, key) as XpointSdkApi.JurisdictionAreas?
    }

    override fun host(key: String): String = call { lookupHost(key) }

    /** One check of [session]; when the back-end can't be reached, a client-side deny. */
    internal suspend fun updateAndSend(session: SessionState, fullCheck: Boolean): CheckResult {
        val result = try {
            // Getting the config first means an unreachable routing service ends in a client-side
            // deny.
            val config = clientConfigService.getClientConfig(session.key.clientKey, session.key.environmentType.routingServiceURL)
            actualizeGpsFor(session)
            // The ping runs concurrently on the SDK scope and its Deferred goes to sendSession;
            // the send is full when the caller asks for it or the config enables lite-plus, so a
            // lite check can still send everything.
            sendSession(scope.async { pingJobBody(session, config) }, fullCheck || config.litePlusEnabled, session)
            val area = session.jurisdictionArea()?.let { DtoJurisdictionArea(it.id, it.name) }
            session.metricCollector.measureTime(MetricType.CHECK_STATUS_TIME) {
                // Only the status request is timed, under CHECK_STATUS_TIME.
                xpointApi.checkStatus(session, CommonRequest(session.customData(), area)) as CheckResult
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled periodic job stops instead of recording a
            // deny.
            throw e
        } catch (e: Exception) {
            logger.w(e) { "Check of session ${session.sessionId()} failed" }
            // The exception's message becomes the reason and the current time the timestamp; the
            // listener passes the deny on for submission.
            CheckResult(false, e.message, System.currentTimeMillis(), clientSideDeny = true)
                .also { session.clientSideDenyListener?.invoke(session, it) }
        }
        logger.i { "Check of session ${session.sessionId()}: $result" }
        // Stored so that the periodic checker's lastResult can return it.
        session.lastResult = result
        // Runs after every check, whether it passed, failed or was denied on the client side.
        submitLogs(session)
        return result
    }

    internal suspend fun sendMetrics(session: SessionState): Any? {
        // Draining empties the queue, so times recorded after this point go with the next send.
        val metrics = session.metricCollector.drain()
        // With no metrics, no request is made and null is returned.
        return if (metrics.isEmpty()) null else xpointApi.metrics(session, MetricRequest(metrics))
    }

    internal suspend fun trySubmitStoredResults() = clientSideDenySubmitter.submitStored()

    /**
     * runCatching swallows failures from both the query and the upload, so a check never fails
     * because of its logs.
     */
    private suspend fun submitLogs(session: SessionState) = runCatching {
        val buffer = logs ?: return@runCatching
        val key = session.key.clientKey
        if (xpointApi.shouldSendLogs(key, session.userId(), session.sessionId(), session.clientBrand(), environment.appVersionFull)) {
            // Reading and clearing happen under the buffer's own lock, which StringBuffer's
            // appends also take, so no line can slip in between them and be cleared unsent.
            val text = synchronized(buffer) { buffer.toString().also { buffer.setLength(0) } }
            xpointApi.sendLogs(text.toByteArray(), key, uuid(), BUILD_VERSION, session.clientBrand(), environment.appVersionFull)
        }
    }

    companion object {
        const val VERSION = "1.0.0"
        const val BUILD_VERSION = "100"
        private val CONNECTIVITY_CHECK_INTERVAL = 30.seconds
    }
}
