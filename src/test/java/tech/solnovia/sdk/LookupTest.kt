/*
 * Runs under Robolectric against the shared stub back-end, covering client key lookups, config
 * caching, host pinging, connection status, and area and game-type queries. Tests that need a
 * clock pass a lambda that reads a local now, so cache and ping ages move by assignment instead of
 * by waiting.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5 key validation, J6 host, J7 connection status, J8 areas, J9 suitable area, J10 game types. */
@RunWith(RobolectricTestRunner::class)
class LookupTest {
    @Test
    fun clientKeyValidation() {
        val sdk = startSdk()
        // The bare key and the key with :PROD pass; a key the back-end doesn't know, the empty key
        // and the :MARS suffix fail.
        assertEquals(listOf(true, true, false, false, false), listOf("key1", "key1:PROD", "other", "", "key1:MARS").map(sdk::isClientKeyValid))
        assertTrue(sdk.isClientKeyValidUnsafe("key1"))
        assertEquals(backend.url, sdk.host("key1"))
        assertEquals("no host", sdk.host("other"))
    }

    @Test
    fun configIsCachedForTenMinutes() = runBlocking {
        var now = 0L
        val connected = MutableStateFlow<Boolean?>(null)
        val api = XpointApiImpl()
        val service = ClientConfigServiceImpl(State(connected), api, Dispatchers.IO, Pinger(api)) { now }
        val url = EnvironmentType.PROD.routingServiceURL
        assertTrue(service.isClientKeyValid("key1", url))
        backend.stop()
        // At 9 minutes the cached config is still served with the back-end down, and the
        // connection stays reported as up.
        now = 9.minutes.inWholeMilliseconds
        service.getClientConfig("key1", url)
        assertTrue(service.isClientKeyValid("key1", url) && connected.value == true)
        // Past ten minutes the cache is stale, so the refetch fails.
        now = 11.minutes.inWholeMilliseconds
        assertThrows(XpointSdkException::class.java) { runBlocking { service.getClientConfig("key1", url) } }
        backend.start()
        // Even with the back-end back, the key stays invalid and the state not connected until
        // ignoreCache forces a new request.
        assertFalse(service.isClientKeyValid("key1", url) || connected.value == true)
        assertTrue(service.isClientKeyValid("key1", url, ignoreCache = true))
    }

    @Test
    fun oldHostsArePingedAgain() = runBlocking {
        var now = 0L
        val answering = mutableSetOf("b")
        val pings = mutableListOf<String>()
        val json = """{"apis":[{"host":"a","pingUrl":"a/p","jurisdictionAreas":["n"]},{"host":"b","pingUrl":"b/p","jurisdictionAreas":["s"]}]}"""
        val config = ClientConfig.parse("key1", json, { host, _ -> pings += host; host in answering }, { now })
        // Trace: a is pinged and fails, b answers, so b is chosen; pings are now a, b.
        assertEquals("b", config.selectApiForJA(null, 1.minutes))
        // Only a serves area n; a is pinged twice more and fails both times, so the call throws.
        assertThrows(XpointSdkException::class.java) { runBlocking { config.selectApiForJA("n", 1.minutes) } }
        assertEquals(listOf("a", "b", "a", "a"), pings)
        answering += "a"
        now = 2.minutes.inWholeMilliseconds
        // At 2 minutes a's failed result is older than the 1-minute limit, so a is pinged again
        // and now answers.
        assertEquals("a", config.selectApiForJASelection(1.minutes))
        // b answered at 0, which is 2 minutes ago and within the 5-minute limit, so b is reused
        // with no new ping.
        assertEquals("b", config.selectApiForJA("s", 5.minutes))
        assertEquals(listOf("a", "b", "a", "a", "a"), pings)
    }

    @Test
    fun connectionStatus() = runBlocking {
        val sdk = startSdk()
        val reported = mutableListOf<Boolean>()
        sdk.connectionStatusCallback { reported += it }
        sdk.checkConnectivity()
        Thread.sleep(300)
        backend.stop()
        // Drops the cached config so the second check has to reach the stopped back-end.
        sdk.clientConfigService.cache.remove("def" to EnvironmentType.PROD.routingServiceURL)
        sdk.checkConnectivity()
        Thread.sleep(300)
        assertEquals(listOf(true, false), reported)
    }

    @Test
    fun jurisdictionAreasByBrand() {
        val sdk = startSdk()
        assertEquals(listOf(NORTH, SOUTH, EAST), sdk.availableJurisdictionAreas("key1"))
        assertEquals(listOf(NORTH, SOUTH, EAST), sdk.availableJurisdictionAreas("key1", "u1"))
        sdk.updateClientBrand("red")
        sdk.session("key1", "u2")
        sdk.updateClientBrand("blue")
        // u2's session was made while the brand was red, so it keeps red and sees East; u1 has no
        // session and gets the current brand, blue, so it sees South.
        assertEquals(listOf(NORTH, EAST), sdk.availableJurisdictionAreas("key1", "u2"))
        assertEquals(listOf(NORTH, SOUTH), sdk.availableJurisdictionAreas("key1", "u1"))
        assertThrows(XpointSdkException::class.java) { sdk.availableJurisdictionAreas("other") }
    }

    @Test
    fun suitableJurisdictionArea() {
        val sdk = startSdk(InMemoryConfigurationProvider("key1", "u1"))
        assertEquals(XpointSdkApi.JurisdictionAreas(null, listOf(NORTH, SOUTH, EAST)), sdk.suitableJurisdictionArea("key1", "u1"))
        feedLocation(15.0, 35.0)
        // The fix at 15, 35 lies in East's box.
        assertEquals(EAST, sdk.suitableJurisdictionArea("key1", "u1")!!.preferableArea)
        // The TC variant takes the location as text instead of the device fix; 15.0,5.0 lies in
        // South.
        assertEquals(SOUTH, sdk.suitableJurisdictionAreaTC("1.2.3.4", "15.0,5.0")!!.preferableArea)
        var uncaught: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught = e }
        // An SDK with no configured credentials yields null, and the handler confirms that no
        // exception escapes on another thread.
        assertNull(startSdk().suitableJurisdictionAreaTC("1.2.3.4", "15.0,5.0"))
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(uncaught)
    }

    @Test
    fun gameTypes() {
        val sdk = startSdk()
        // North lists sports, poker and bingo; bingo has no GameType and is dropped.
        assertEquals(listOf(GameType.SPORTS, GameType.POKER), sdk.availableGameTypes("key1", "u1", NORTH))
        assertEquals(listOf(GameType.SPORTS, GameType.POKER, GameType.CASINO, GameType.LOTTERY), sdk.availableGameTypes("key1", null, null))
        sdk.updateClientBrand("red")
        // With brand red and no area given, North and East count, giving sports, poker and
        // lottery.
        assertEquals(listOf(GameType.SPORTS, GameType.POKER, GameType.LOTTERY), sdk.availableGameTypes("key1", "u1", null))
    }
}
