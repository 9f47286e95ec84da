/*
 * Drives sessions end to end on Robolectric against the stub back-end. It covers creation and
 * lookup, the session manager's reuse rules, login and wageringEnd with stored credentials, checks
 * that send location, device, GPS and Wi-Fi data, periodic checks, client-side denies kept and
 * submitted later, and log upload. Most tests set the location with feedLocation and read what the
 * back-end recorded per session id.
 */
package tech.solnovia.sdk

import android.Manifest
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.solnovia.dto.MetricType

/** J11 sessions, J16 stored credentials, J12-J15 checks and data, J17 denies, J18 logs, J19 metrics. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun sessions() {
        val sdk = startSdk()
        // Before any session exists, the no-argument form gives null.
        assertNull(sdk.defaultSession())
        val session = sdk.defaultSession("key1", "u1", "data")
        assertSame(session, sdk.defaultSession("key1", "u1"))
        assertSame(session, sdk.defaultSession())
        assertEquals("data", session.customData())
        // An existing key and user win over the new id, so the old session comes back.
        assertSame(session, sdk.defaultSessionWithId("key1", "u1", "id1"))
        val withId = sdk.defaultSessionWithId("key1", "u3", "id1")
        assertEquals("id1", withId.sessionId())
        assertSame(withId, sdk.sessionById("id1"))
        assertSame(withId, sdk.externalSession("key1", "u3", "id1"))
        assertNotSame(session, sdk.session("key1", "u2"))
        assertSame(withId, withId.customData("x").jurisdictionArea(NORTH))
        // u1, u3 and u2; the fluent setters returned the same object and made no new session.
        assertEquals(3, sdk.activeSessions().size)
        withId.deleteSession()
        assertNull(sdk.sessionById("id1"))
    }

    @Test
    fun sessionManagerReplacesInactiveSessions() {
        var now = 0L
        val sdk = startSdk()
        val manager = SessionManager("Android", "1", "15", { "serial" }, { now }, null, {})
        val key = SessionKey("key1", "u1", null, null, EnvironmentType.PROD)
        val first = manager.createOrGet(key)
        assertSame(first, manager.createOrGet(key))
        // Matching ignores the session id, so a different id still finds first.
        assertSame(first, manager.createOrGet(key.copy(sessionId = "other")))
        // Before start the second value is false; after start it is true.
        assertEquals(first to false, manager.createOrGetForStarting(first.key, justCalendarUpdate = true))
        first.start(UpdateAndSendScheduler(sdk), SendMetricsScheduler(sdk))
        assertEquals(first to true, manager.createOrGetForStarting(first.key, justCalendarUpdate = false))
        first.customData("data").periodicChecker().timeout(45_000).start {}
        Thread.sleep(300)
        first.stop()
        // After stop, the manager returns a session with the same id and custom data, marked not
        // active.
        val (delayed, active) = manager.createOrGetForStarting(key, justCalendarUpdate = false)
        delayed.start(UpdateAndSendScheduler(sdk), SendMetricsScheduler(sdk))
        assertEquals(listOf(first.sessionId(), "data", false), listOf(delayed.sessionId(), delayed.customData(), active))
        assertFalse(delayed.hasStarted())
        // Moving the clock to 46 s, past the 45 000 ms periodic timeout set above, makes
        // hasStarted true.
        now = 46.seconds.inWholeMilliseconds
        assertTrue(delayed.hasStarted())
        delayed.stop()
        val replaced = manager.createOrGetForStarting(key, justCalendarUpdate = false).first
        assertEquals("data", replaced.customData())
        // Once stopped again, a new session id is issued but the custom data carries over.
        assertFalse(replaced.sessionId() == first.sessionId())
    }

    @Test
    fun storedCredentialsFlow() {
        val app = RuntimeEnvironment.getApplication()
        app.sendStickyBroadcast(Intent(A5.a_2.a(-223995468491928L)))
        val sdk = startSdk(permission = false)
        // Before init with credentials this throws XpointSdkException; after init, with no
        // location permission, it still throws a runtime exception.
        assertThrows(XpointSdkException::class.java) { sdk.checkIfInitiated() }
        sdk.init(object : CredentialProvider {
            override val safetyNetApiKey = "k"
            override val client = "key1"
            override val userId = "u1"
            override val customData = "data"
        })
        assertThrows(RuntimeException::class.java) { sdk.checkIfInitiated() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The location text 55.0,5.0 lies in North, which becomes the session's area.
        sdk.login("1.2.3.4", "55.0,5.0", "s1")
        assertEquals(1, shadowOf(locationManager).getLocationRequests("gps").size)
        val session = sdk.sessionById("s1")!!
        assertEquals(listOf(NORTH, "data"), listOf(session.jurisdictionArea(), session.customData()))
        var ended = false
        // As the following asserts show, the success callback runs, the session is deleted,
        // location updates stop and the receivers are unregistered.
        sdk.wageringEnd({ ended = true }, { throw it })
        assertTrue(ended)
        assertNull(sdk.sessionById("s1"))
        assertTrue(shadowOf(locationManager).getLocationRequests("gps").isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        // A second wageringEnd, with nothing left to end, reaches the error callback.
        sdk.wageringEnd({}, { ended = false })
        assertFalse(ended)
    }

    @Test
    fun checkJudgesTheLocation() {
        val sdk = startSdk()
        val session = sdk.defaultSession("key1", "u1").jurisdictionArea(NORTH)
        // With no fix the lite check is denied with "no location" and sends no device info; the
        // timestamp is zeroed so the results compare equal.
        assertEquals(CheckResult(false, "no location", 0), session.checkerLite().check().copy(timestamp = 0))
        assertNull(backend.devices[session.sessionId()])
        feedLocation(55.0, 5.0)
        assertTrue(session.checker().check().allowed)
        assertEquals("Android", backend.devices.getValue(session.sessionId()).single().platform)
        feedLocation(15.0, 5.0)
        assertEquals("outside the area", session.checkerLite().check(false).reason)
        // By now every MetricType has been reported at least once.
        assertTrue(backend.metrics.map { it.first }.containsAll(MetricType.entries))
    }

    @Test
    fun additionalGpsCounts() {
        val session = startSdk(permission = false).defaultSession("key1", "u1").jurisdictionArea(SOUTH)
        // Without permission or a fix the check is denied; the added GPS point at 15, 5 in South
        // is sent, and the next check allows it.
        assertFalse(session.checker().check().allowed)
        (session as XpointSdkExtendedApi.Session).additionalGps(15.0, 5.0, 3.0, System.currentTimeMillis())
        assertTrue(backend.gps.getValue(session.sessionId()).isNotEmpty())
        assertTrue(session.checker().check().allowed)
    }

    @Test
    fun periodicChecks() {
        val sdk = startSdk()
        val results = mutableListOf<CheckResult>()
        val periodic = sdk.defaultSession("key1", "u1").periodicChecker().timeout(200)
        periodic.start { results += it }
        Thread.sleep(1500)
        // A 200 ms timeout yields at least two results within 1.5 s.
        assertTrue(periodic.isActive && results.size >= 2)
        sdk.stopPeriodicSessions()
        // The 300 ms wait lets a check already in flight finish; after it, the count must not
        // grow.
        Thread.sleep(300)
        val count = results.size
        Thread.sleep(500)
        assertEquals(count, results.size)
        assertEquals(results.last(), periodic.lastResult())
        assertFalse(periodic.isActive)
    }

    @Test
    fun wifiScanGoesWithAFullCheck() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(ScanResult().apply { SSID = "office" }))
        val sdk = startSdk(permission = false)
        app.sendBroadcast(Intent(A5.a_2.a(-223995468491928L)))
        // Idling the main looper delivers the broadcast before data collection starts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sdk.startDataCollection()
        assertEquals(1, shadowOf(locationManager).getLocationRequests("gps").size)
        val session = sdk.defaultSession("key1", "u1")
        session.checker().check()
        assertEquals("office", backend.wifi.getValue(session.sessionId()).single().ssid)
    }

    @Test
    fun clientSideDenyIsStoredThenSubmitted() {
        val sdk = startSdk()
        val session = sdk.defaultSession("key1", "u1")
        // A first check with the back-end up records the API host that submitting later needs.
        session.checker().check()
        backend.stop()
        // With the back-end down, the check ends as a client-side deny kept by the submitter.
        assertTrue(session.checker().check().clientSideDeny)
        assertEquals(1, sdk.clientSideDenySubmitter.stored.size)
        backend.start()
        kotlinx.coroutines.runBlocking { sdk.trySubmitStoredResults() }
        assertEquals(session.sessionId(), backend.missing.values.single().sessionId)
        backend.stop()
        session.checker().check()
        backend.start()
        val stored = sdk.clientSideDenySubmitter.stored.single()
        // Even when the back-end already holds this randomPart, submitting removes the stored
        // entry.
        backend.missing[stored.randomPart] = stored.request
        kotlinx.coroutines.runBlocking { sdk.trySubmitStoredResults() }
        assertTrue(sdk.clientSideDenySubmitter.stored.isEmpty())
    }

    @Test
    fun logsAreSentWhenAsked() {
        val sdk = startSdk()
        sdk.enableAutoLogSubmission()
        val session = sdk.defaultSession("key1", "u1")
        session.checker().check()
        assertTrue(backend.logs.isEmpty())
        // Logs are sent only once the back-end's shouldSendLogs answers true for u1.
        backend.logsWanted += "u1"
        session.checker().check()
        assertTrue(backend.logs.single().contains("Check of session ${session.sessionId()}"))
    }
}
