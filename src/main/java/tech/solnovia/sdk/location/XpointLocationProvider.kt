/*
 * Puts location fix delivery behind an interface, with one implementation that registers a GPS
 * listener on the platform LocationManager. subscribe first drops any earlier listener, so at most
 * one stays registered until unsubscribe removes it.
 */
package tech.solnovia.sdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import co.touchlab.kermit.Logger

interface XpointLocationProvider {
    fun serviceAvailability(context: Context, logger: Logger)

    fun subscribe(intervalMs: Long, fastestIntervalMs: Long, onLocation: (Location) -> Unit)

    fun unsubscribe()
}

/** Location fixes from the platform's LocationManager. */
class GoogleXpointLocationProvider(context: Context) : XpointLocationProvider {
    /**
     * Throws at construction if the system gives no LocationManager.
     */
    private val manager = checkNotNull(context.getSystemService(LocationManager::class.java))

    @Volatile
    private var listener: LocationListener? = null

    override fun serviceAvailability(context: Context, logger: Logger) {
        if (!manager.isLocationEnabled) logger.w("Location services are off")
    }

    @SuppressLint("MissingPermission")
    override fun subscribe(intervalMs: Long, fastestIntervalMs: Long, onLocation: (Location) -> Unit) {
        unsubscribe()
        // intervalMs is the desired update interval; fastestIntervalMs is the smallest gap allowed
        // between updates.
        val request = LocationRequest.Builder(intervalMs).setMinUpdateIntervalMillis(fastestIntervalMs).build()
        listener = LocationListener(onLocation).also {
            // Runnable::run as the executor calls onLocation directly on the delivering thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request, Runnable::run, it)
        }
    }

    override fun unsubscribe() {
        listener?.let(manager::removeUpdates)
        listener = null
    }
}
