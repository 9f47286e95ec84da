/*
 * Checks the SDK's start path and small helpers under Robolectric. It tests that init returns one
 * shared instance, that start reports through its callbacks and that configuration reaches the
 * default session. It also tests that logging follows the global severity, that user agent and web
 * version reach requests, and that statuses and errors are classified as expected.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.Severity
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 start, J2 identity, J3 logging, J4 request headers, J20 helpers. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startAppliesTheConfiguration() {
        val sdk = startSdk(InMemoryConfigurationProvider("key1", "u1", "data", "blue"))
        assertSame(sdk, XpointSdk.instance)
        assertSame(sdk, XpointSdk.apiInstance)
        // A second init with another key returns the existing instance.
        assertSame(sdk, XpointSdk.init("other", InMemoryConfigurationProvider()))
        val started = CountDownLatch(1)
        sdk.start({ started.countDown() }, { throw it })
        assertTrue(started.await(10, TimeUnit.SECONDS))
        sdk.login("1.2.3.4", null, "s1")
        val session = sdk.defaultSession()!!
        assertEquals(listOf("key1", "u1", "data", "blue"), listOf(session.clientKey(), session.userId(), session.customData(), session.clientBrand()))
    }

    @Test
    fun identityAndStartWithoutCredentials() {
        val sdk = startSdk()
        assertTrue(sdk.version().isNotEmpty() && sdk.buildVersion().isNotEmpty())
        val failed = CountDownLatch(1)
        // With an empty configuration, start fails through the error callback with an
        // XpointSdkException.
        sdk.start({}, { if (it is XpointSdkException) failed.countDown() })
        assertTrue(failed.await(10, TimeUnit.SECONDS))
        // The device id is equal across SDK instances because it is read back from shared
        // preferences.
        assertEquals(sdk.deviceId(), startSdk().deviceId())
    }

    @Test
    fun loggingCallbackGetsLinesAtItsLevel() {
        val lines = mutableListOf<String>()
        startSdk().loggingCallback(Severity.Warn) { lines += it }
        XpointSdk.getLogger().i("info line")
        XpointSdk.getLogger().w("warn line")
        // The callback was set for Warn, yet after setLoggingSeverity(Info) info lines reach it,
        // so the global severity decides.
        XpointSdk.setLoggingSeverity(Severity.Info)
        XpointSdk.getLogger().i("second info line")
        assertEquals(listOf("warn line", "second info line"), lines)
    }

    @Test
    fun userAgentAndWebVersionAreSent() {
        val sdk = startSdk()
        sdk.updateUserAgent("host-app/1")
        assertTrue(sdk.isClientKeyValid("key1"))
        // The SDK-wide user agent goes on the routing request.
        assertEquals("host-app/1", backend.headers.getValue("routing").getFirst("User-Agent"))
        val session = sdk.defaultSession("key1", "u1")
        session.userAgent("session-agent/2")
        session.webVersion("web-3")
        session.checker().check()
        // On a session call, the session's own agent replaces it.
        assertEquals("session-agent/2", backend.headers.getValue("status").getFirst("User-Agent"))
        assertEquals("web-3", backend.headers.getValue("status").getFirst("X-Web-Version"))
    }

    /**
     * A plain client with no validator, so any status comes back as a response for the check to
     * judge.
     */
    private fun responseOf(status: Int) = runBlocking {
        HttpClient(MockEngine { respond("body", HttpStatusCode.fromValue(status)) }).get("http://api.test/")
    }

    @Test
    fun responseStatusesMapToExceptions() = runBlocking {
        val redirect = RedirectResponseException::class
        val client = ClientRequestException::class
        val server = ServerResponseException::class
        // 429 maps to the server exception while 428 and 430 are client errors; 200 and 600 raise
        // nothing.
        for ((status, type) in mapOf(200 to null, 302 to redirect, 400 to client, 428 to client, 429 to server, 430 to client, 503 to server, 600 to null)) {
            assertEquals(status.toString(), type, runCatching { configureClientResponseCheck(responseOf(status)) }.exceptionOrNull()?.let { it::class })
        }
    }

    @Test
    fun helpers() {
        // The hash ignores case and is 64 lowercase hex characters.
        assertEquals(getHash("Key1"), getHash("key1"))
        assertNotEquals(getHash("key1"), getHash("key2"))
        assertTrue(getHash("key1").matches(Regex("[0-9a-f]{64}")))
        assertTrue(isHTTPConflictError(ClientRequestException(responseOf(409), "")))
        assertFalse(isHTTPConflictError(ClientRequestException(responseOf(404), "")))
        assertTrue(isNotFoundException(ClientRequestException(responseOf(404), "")))
        // Only a ClientRequestException with status 404 counts; a message reading "404" does not.
        assertFalse(isNotFoundException(RuntimeException("404")))
        // The text needs Code=-999; the domain alone is not enough.
        assertTrue(isNSURLCancellationException(Exception("Domain=NSURLErrorDomain Code=-999 cancelled")))
        assertFalse(isNSURLCancellationException(Exception("Domain=NSURLErrorDomain timed out")))
    }
}
