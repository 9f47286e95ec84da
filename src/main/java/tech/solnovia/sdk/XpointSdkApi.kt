package tech.solnovia.sdk

import kotlinx.serialization.Serializable
import co.touchlab.kermit.Severity

/**
 * Public entry point of the SDK. Most session getters create the session when it is missing, so
 * calling them again is the way to fetch it. The no-argument defaultSession() is the only session
 * getter here that returns null instead of creating one.
 */
interface XpointSdkApi {
    /**
     * Returns full XPoint SDK version.
     */
    fun version(): String

    /**
     * Returns device ID provided by XPoint environment.
     */
    fun deviceId(): String

    /**
     * Checks if the client key is valid for XPoint SDK usage.
     */
    fun isClientKeyValid(clientKey: String): Boolean

    /**
     * Starts SDK data collection routine. Supposed to be called once on application start.
     */
    fun startDataCollection()

    /**
     * Updates User-Agent, sent in all web-prc server requests.
     * @param userAgent new user agent.
     */
    fun updateUserAgent(userAgent: String)

    /**
     * Sets callback to receive connection status updates.
     */
    fun connectionStatusCallback(callback: (connected: Boolean) -> Unit)

    /**
     * Sets callback to receive logs of the given level.
     * @param callback to receive logs.
     */
    fun loggingCallback(logLevel: Severity, callback: (String) -> Unit)

    //region Session API

    /**
     * Returns default session with user id specified for client key specified. Creates it if needed.
     */
    fun defaultSession(clientKey: String, userId: String): Session

    /**
     * Returns default session with user id and custom data specified for client key specified.
     * Creates it if needed.
     */
    fun defaultSession(clientKey: String, userId: String, customData: String?): Session

    /**
     * Returns session with requested session id for client key specified. Creates it if needed.
     */
    fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String): Session

    /**
     * Returns session with requested session id and custom data string for client key specified.
     * Creates it if needed.
     */
    fun defaultSessionWithId(clientKey: String, userId: String, sessionId: String, customData: String?): Session

    /**
     * Returns default session, or null if there is none.
     */
    fun defaultSession(): Session?

    /**
     * Returns available Jurisdiction Areas.
     */
    fun availableJurisdictionAreas(clientKey: String): List<JurisdictionArea>

    /**
     * Returns available Jurisdiction Areas.
     */
    fun availableJurisdictionAreas(clientKey: String, userId: String): List<JurisdictionArea>

    /**
     * Returns preferable jurisdiction area and available candidates.
     */
    fun suitableJurisdictionArea(clientKey: String, userId: String?): JurisdictionAreas?

    /**
     * Returns available Game Types.
     */
    fun availableGameTypes(clientKey: String, userId: String?, jurisdictionArea: JurisdictionArea?): List<GameType>

    /**
     * Returns host for the key specified.
     */
    fun host(key: String): String

    /**
     * Session entity.
     */
    interface Session {
        // Session fields

        fun sessionId(): String
        /**
         * Identity fields have no setters. Only custom data and jurisdiction area can be replaced
         * through this interface.
         */
        fun userId(): String
        fun clientKey(): String
        /**
         * Custom data may be null. The setter returns a Session, so calls can be chained.
         */
        fun customData(): String?
        fun customData(customData: String?): Session

        /**
         * Both getters return the same Checker type. Either one still accepts check(fullCheck) to
         * choose a complete or lite check per call.
         */
        fun checker(): Checker

        fun checkerLite(): Checker

        fun periodicChecker(): PeriodicChecker

        /**
         * Null means no area is set, and the setter signature accepts null.
         */
        fun jurisdictionArea(): JurisdictionArea?
        fun jurisdictionArea(jurisdictionArea: JurisdictionArea?): Session

        fun clientBrand(): String?

        // Session methods

        /**
         * Deletes session.
         */
        fun deleteSession()
    }

    /**
     * Checker entity.
     */
    interface Checker {

        /**
         * @return check result.
         */
        fun check(): CheckResult

        /**
         * Performs check.
         * @param fullCheck flag, indicating whether to perform complete or lite check.
         */
        fun check(fullCheck: Boolean): CheckResult
    }

    interface PeriodicChecker {
        val isActive: Boolean

        fun lastResult(): CheckResult

        /**
         * Returns a PeriodicChecker, so it can be chained before start.
         */
        fun timeout(timeoutMs: Long): PeriodicChecker

        /**
         * The parameter is nullable, so the callback can be cleared. start always requires a
         * non-null callback.
         */
        fun resultCallback(resultCallback: ((CheckResult) -> Unit)?)

        fun start(resultCallback: (CheckResult) -> Unit)

        fun stop()
    }

    /**
     * As a data class, equality compares both id and name.
     */
    @Serializable
    data class JurisdictionArea(val id: String, val name: String)

    /**
     * The types allow preferableArea to be null even when candidateAreas is non-empty.
     */
    @Serializable
    data class JurisdictionAreas(val preferableArea: JurisdictionArea?, val candidateAreas: List<JurisdictionArea>)
}
