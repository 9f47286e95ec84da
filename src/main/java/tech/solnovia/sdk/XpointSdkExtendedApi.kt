package tech.solnovia.sdk

/**
 * Extends the public API, so any implementation serves both. Inside this interface the unqualified
 * name Session resolves to the nested extended Session, so activeSessions, session, sessionById
 * and externalSession return it. Its own setters return XpointSdkApi.Session, so a chained call
 * gets the base type back and needs a cast to reach userAgent, webVersion or additionalGps again.
 */
interface XpointSdkExtendedApi : XpointSdkApi {

    /**
     * Returns build version.
     */
    fun buildVersion(): String

    /**
     * Returns list of all sessions, currently existing in the SDK.
     */
    fun activeSessions(): List<Session>

    /**
     * Returns session with client key and user id specified. Creates it if needed.
     */
    fun session(clientKey: String, userId: String): Session

    /**
     * Returns session with client key, user id and custom data specified. Creates it if needed.
     */
    fun session(clientKey: String, userId: String, customData: String?): Session

    /**
     * Returns session by its session id, if such exists.
     */
    fun sessionById(sessionId: String): Session?

    /**
     * Enables automatic submission of logs.
     */
    fun enableAutoLogSubmission()

    /**
     * Returns external session with client key, user id, session id specified. Creates it if needed.
     */
    fun externalSession(clientKey: String, userId: String, sessionId: String): Session

    /**
     * Returns external session with client key, user id, session id, external custom data specified.
     * Creates it if needed.
     */
    fun externalSession(
        clientKey: String,
        userId: String,
        sessionId: String,
        customData: String?
    ): Session

    /**
     * Checks if the client key is valid, in an unsafe way.
     */
    fun isClientKeyValidUnsafe(clientKey: String): Boolean

    /**
     * Stops all existing periodic sessions.
     */
    fun stopPeriodicSessions()

    // region Session

    interface Session : XpointSdkApi.Session {
        /**
         * Updates User-Agent, specific for particular session, sent in all web-prc server requests.
         * @param userAgent new user agent.
         */
        fun userAgent(userAgent: String?): XpointSdkApi.Session

        /**
         * Updates web-version header, sent in all web-prc server requests.
         * @param webVersion new web-version.
         */
        fun webVersion(webVersion: String?): XpointSdkApi.Session

        /**
         * Sends additional externally fetched GPS coordinates.
         */
        fun additionalGps(latitude: Double, longitude: Double, accuracy: Double, timestamp: Long)
    }

    // endregion Session

}
