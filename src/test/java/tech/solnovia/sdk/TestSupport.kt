/*
 * Shared fixtures for the SDK tests: three jurisdiction areas, a stub back-end started when this
 * file is first used, and helpers that start a fresh SDK and feed fixes through Robolectric's
 * location manager shadow.
 */
package tech.solnovia.sdk

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.solnovia.stub.Area
import tech.solnovia.stub.Backend

val NORTH = XpointSdkApi.JurisdictionArea("n", "North")
val SOUTH = XpointSdkApi.JurisdictionArea("s", "South")
val EAST = XpointSdkApi.JurisdictionArea("e", "East")

/**
 * Knows the keys key1 and def; South is limited to brand blue and East to red, and bingo matches
 * no GameType.
 */
val backend = Backend(
    setOf("key1", "def"),
    listOf(
        Area("n", "North", listOf(50.0, 0.0, 60.0, 10.0), listOf("sports", "poker", "bingo")),
        Area("s", "South", listOf(10.0, 0.0, 20.0, 10.0), listOf("casino"), brand = "blue"),
        Area("e", "East", listOf(10.0, 30.0, 20.0, 40.0), listOf("lottery"), brand = "red"),
    )
).start()

/** A new SDK, started as the host app starts it: the init provider, then init. */
fun startSdk(config: ConfigurationProvider = InMemoryConfigurationProvider(), permission: Boolean = true): XpointSdk {
    // Clears the SDK's static singleton and flags by reflection so each test starts afresh; the
    // names must match XpointSdk's private static fields.
    for ((name, value) in listOf("xpointSdk" to null, "locationUpdatesSubscribed" to AtomicBoolean(false), "wifiManagerIntent" to null)) {
        XpointSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
    // Restarting brings back a back-end that an earlier test left stopped.
    backend.stop()
    backend.start()
    if (permission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // Runs the init provider's onCreate, which hands the context to the SDK, as Android does at
    // app start.
    Robolectric.setupContentProvider(XpointSdkInitProvider::class.java)
    return XpointSdk.init("safety-net-key", config)
}

val locationManager: LocationManager get() = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!

/** A fix past the SDK's update interval. */
fun feedLocation(latitude: Double, longitude: Double) = shadowOf(locationManager).also {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
}.simulateLocation(
    Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        // Wall-clock now, so actualizeGps's age check sees a fresh fix.
        it.time = System.currentTimeMillis()
        it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
)
