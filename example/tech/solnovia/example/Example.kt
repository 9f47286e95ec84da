// The example: the host app's part, run under Robolectric by `mvn -B -q test -Dtest=Example`.
package tech.solnovia.example

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.solnovia.sdk.InMemoryConfigurationProvider
import tech.solnovia.sdk.XpointSdk
import tech.solnovia.sdk.XpointSdkInitProvider
import tech.solnovia.stub.Area
import tech.solnovia.stub.Backend

/**
 * Robolectric supplies the Android application and the permission and location shadows that the
 * SDK uses, so the whole flow runs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val newYork = Area("ny", "New York", listOf(40.5, -79.8, 45.0, -71.8), listOf("sports", "poker"))
        // The stub back-end gets its accepted keys and areas and is started before the SDK makes
        // any call.
        Backend(setOf("demo-key", "def"), listOf(newYork, Area("nj", "New Jersey", listOf(38.9, -75.6, 40.5, -73.9), listOf("casino")))).start()
        val app = RuntimeEnvironment.getApplication()
        // Granted first, since the SDK subscribes to location updates only when the permission is
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The init provider is created before XpointSdk.init, as Android creates content providers
        // when an app starts.
        Robolectric.setupContentProvider(XpointSdkInitProvider::class.java)
        val sdk = XpointSdk.init("safety-net-key", InMemoryConfigurationProvider())
        // The fix carries the current time, so it is fresh when the checks below run.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.71
            longitude = -74.0
            time = System.currentTimeMillis()
        })
        println("isClientKeyValid(demo-key): ${sdk.isClientKeyValid("demo-key")}, (wrong-key): ${sdk.isClientKeyValid("wrong-key")}")
        // The lines below read areas[0] and areas[1], so fewer than two areas would throw.
        val areas = sdk.availableJurisdictionAreas("demo-key")
        println("availableJurisdictionAreas: $areas")
        println("availableGameTypes(${areas[0].name}): ${sdk.availableGameTypes("demo-key", "player-1", areas[0])}")
        println("suitableJurisdictionArea: ${sdk.suitableJurisdictionArea("demo-key", "player-1")}")
        println("host: ${sdk.host("demo-key")}")
        // jurisdictionArea returns the same session, so the chain yields the default session set
        // to the first area.
        val session = sdk.defaultSession("demo-key", "player-1").jurisdictionArea(areas[0])
        println("check in ${areas[0].name}: ${session.checker().check()}")
        // The same session is switched to the second area, so this check runs for areas[1].
        println("check in ${areas[1].name}: ${session.jurisdictionArea(areas[1]).checker().check()}")
    }
}
