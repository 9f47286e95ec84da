/*
 * Gathers the Android-side inputs the SDK reads: permission state, location fixes, version
 * strings, a device id and the latest Wi-Fi scan. Fixes from the injected XpointLocationProvider
 * land in lastLocation; actualizeGps later copies one into actualLocation only if it is recent
 * enough. One instance is published through the companion.
 */
package tech.solnovia.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import kotlin.time.Duration
import tech.solnovia.data.WifiScanReceiver
import tech.solnovia.dto.MetricType
import tech.solnovia.sdk.location.XpointLocationProvider
import tech.solnovia.uuid

/** The Android side of the SDK: permissions, location, device identity and Wi-Fi scans. */
class XpointSdkServices(
    internal val appContext: Context,
    internal val safetyNetApiKey: () -> String?,
    internal val location: XpointLocationProvider,
) {
    inner class PermissionChecker {
        /**
         * Checked on each read, so a permission granted after startup shows up on the next access.
         */
        val hasLocationPermissions: Boolean
            get() = appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    val permissionChecker = PermissionChecker()

    @Volatile
    internal var lastLocation: Location? = null

    /** The last fix, as long as it is no older than the work period of the latest actualizeGps. */
    @Volatile
    internal var actualLocation: Location? = null

    internal val platform = "Android"
    internal val osVersion: String = Build.VERSION.RELEASE
    /**
     * versionName can be null, giving an empty string.
     */
    internal val appVersionFull: String =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName.orEmpty()

    internal fun deviceId(): String {
        val preferences = appContext.getSharedPreferences("tech.solnovia.sdk", Context.MODE_PRIVATE)
        // Generated once and stored, so the id stays the same across new SDK instances using the
        // same app data; StartTest relies on this.
        return preferences.getString("deviceId", null)
            ?: uuid().also { preferences.edit().putString("deviceId", it).apply() }
    }

    internal fun subscribeLocationUpdates(intervalMs: Long, fastestIntervalMs: Long) =
        location.subscribe(intervalMs, fastestIntervalMs) { lastLocation = it }

    internal fun unsubscribeLocationUpdates() = location.unsubscribe()

    internal fun actualizeGps(workPeriod: Duration, metricCollector: MetricCollector) =
        metricCollector.measureTime(MetricType.GPS_ACTUALIZE_TIME) {
            // Example: with a 10 s workPeriod and a fix taken 12 s ago, 12 000 > 10 000 ms, so
            // actualLocation becomes null; with no fix at all it is null too.
            actualLocation = lastLocation?.takeIf { System.currentTimeMillis() - it.time <= workPeriod.inWholeMilliseconds }
        }

    internal fun wifiScan() = WifiScanReceiver.latestScan

    companion object {
        /**
         * Reading it before updateInstance throws UninitializedPropertyAccessException.
         */
        @Volatile
        lateinit var instance: XpointSdkServices
            private set

        fun updateInstance(services: XpointSdkServices) {
            instance = services
        }
    }
}
