/*
 * Creates, finds, restarts and removes sessions, indexing each one three ways: by full key, by key
 * with sessionId cleared, and by sessionId. createOrGet fills all three maps and deleteSession
 * clears them. createOrGetForStarting deletes a session that is no longer active, creates its
 * replacement and carries its fields across with copyFields.
 */
package tech.solnovia.sdk

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import tech.solnovia.CasMap
import tech.solnovia.uuid

internal class SessionManager(
    private val platform: String,
    private val appVersionFull: String,
    private val osVersion: String,
    private val serialNumberProvider: () -> String?,
    private val currentTimeMillis: () -> Long,
    private val clientConfigService: ClientConfigService? = null,
    private val noActiveSessionsListener: () -> Unit,
    private val clientSideDenyListener: ClientSideDenyListener? = null
) {
    private val sessionsByKey                = CasMap<SessionKey, Session>()
    /**
     * Lets a caller without a sessionId find the session made under any id for the same client,
     * user, brand and environment.
     */
    private val sessionsByKeyWithoutSessionId = CasMap<SessionKey, Session>()
    private val sessionsById                 = CasMap<String, Session>()

    fun activeSessions(): Collection<Session> =
        sessionsById.snapshot().values.filterTo(ArrayList()) { it.isActive() && it.hasStarted() }

    fun createOrGet(
        sessionKey: SessionKey,
        delay: Duration? = null
    ): Session {
        var realKey = sessionKey

        // A key without an id reuses a matching session or else gets a fresh uuid, so two calls
        // with the same id-less key return one session.
        if (sessionKey.sessionId == null) {
            sessionsByKeyWithoutSessionId.snapshot()[sessionKey]
                ?.let { return it }
            realKey = sessionKey.copy(sessionId = uuid())
            // fall through to create with new sessionId
        } else {
            sessionsByKey.snapshot()[sessionKey]
                ?.let { return it }

            // fallback for sessions created earlier without sessionId
            sessionsByKeyWithoutSessionId.snapshot()[sessionKey.copy(sessionId = null)]
                ?.let { return it }
        }

        checkNotNull(realKey.sessionId)

        // Passed to each session as its stop callback; the listener fires only when no session is
        // both active and started.
        val whenSessionStopped: () -> Unit = {
            if (activeSessions().isEmpty()) {
                noActiveSessionsListener()
            }
        }

        val session = Session(
            delayedStart       = delay,
            key                = realKey,
            appVersionFull     = appVersionFull,
            osVersion          = osVersion,
            platform           = platform,
            serialNumber       = serialNumberProvider(),
            currentTimeMillis  = currentTimeMillis,
            whenSessionStopped = whenSessionStopped,
            clientConfigService = clientConfigService,
            clientSideDenyListener = clientSideDenyListener
        )

        // The three maps must be updated together, since deleteSession removes these same three
        // entries.
        sessionsByKey.set(realKey, session)
        sessionsByKeyWithoutSessionId.set(realKey.copy(sessionId = null), session)
        sessionsById.set(realKey.sessionId, session)

        return session
    }

    fun createOrGetForStarting(
        sessionKey: SessionKey,
        justCalendarUpdate: Boolean
    ): Pair<Session, Boolean> {
        val session = createOrGet(sessionKey)

        // The pair's second value is true only when the existing session is still active; a
        // calendar-only update never restarts an unstarted session.
        if (justCalendarUpdate && !session.hasStarted()) {
            return Pair(session, false)
        }

        if (session.isActive()) {
            return Pair(session, true)
        }

        deleteSession(session)

        session.nextIntervalCheckTime()?.let { nextIntervalCheckTime ->
            val now = currentTimeMillis()
            val remaining = (nextIntervalCheckTime - now).milliseconds
            // The replacement is delayed only when more than 30 seconds remain. A next check at
            // now+45,000 ms gives a delayed start of 45 s, while 20 s left falls through to an
            // immediate start.
            remaining.takeIf { it > 30.seconds }?.let {
                val oldSessionId = session.key.sessionId
                val updatedSession = createOrGet(
                    sessionKey = if (oldSessionId != null) session.key else sessionKey,
                    delay = remaining
                )

                updatedSession.copyFields(session)
                return Pair(updatedSession, false)
            }
        }

        // The old session was already deleted, so this lookup misses it, and an id-less sessionKey
        // gets a new uuid.
        val updatedSession = createOrGet(sessionKey)
        updatedSession.copyFields(session)

        return Pair(updatedSession, false)
    }

    /**
     * Stops the session before unindexing it; its key must carry a sessionId, as every key made by
     * createOrGet does.
     */
    fun deleteSession(sessionState: Session) {
        checkNotNull(sessionState.key.sessionId)
        sessionState.stop()
        sessionsByKey.remove(sessionState.key)
        sessionsByKeyWithoutSessionId.remove(sessionState.key.copy(sessionId = null))
        sessionsById.remove(sessionState.key.sessionId)
    }

    fun getBy(sessionId: String): Session? =
        sessionsById.snapshot()[sessionId]
}
