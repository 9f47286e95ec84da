/*
 * Sets up and holds a single process-wide SDK instance and ties device location updates to the
 * session lifecycle. The companion keeps the app context, the instance and the API key. `init`
 * picks a location provider, builds and publishes `XpointSdkServices`, subscribes to location,
 * registers a Wi-Fi scan receiver, applies configuration and starts the SDK. Afterwards, `login`
 * and `checkIfInitiated` subscribe to location updates, while `wageringEnd` and
 * `doOnNoActiveSessions` unsubscribe. `use(context)` must run before `init` or `instance`, or
 * `requireNotNull` throws.
 */
package tech.solnovia.sdk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import tech.solnovia.data.WifiScanReceiver
import tech.solnovia.sdk.XpointSdkApi.JurisdictionAreas
import tech.solnovia.sdk.location.GoogleXpointLocationProvider
import tech.solnovia.sdk.location.XpointLocationProvider

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

class XpointSdk(sdkApi: XpointSdkServices) : CommonSdk(sdkApi) {

    companion object : LoggerProvider() {

        /**
         * Set only by `use`; `init` and `doOnNoActiveSessions` require it to be non-null.
         */
        @Volatile
        private var appContext: Context? = null

        @Volatile
        private var xpointSdk: XpointSdk? = null

        @Volatile
        private var storedSafetyNetApiKey: String? = null

        /**
         * Both intervals come to 10,000 ms.
         */
        const val LOCATION_UPDATE_INTERVAL_MS = 1000L * 10
        const val LOCATION_FASTEST_UPDATE_INTERVAL_MS = 1000L * 10

        private val BF_USER_ID: String = A5.a_2.a(-220898797071512L)
        private val BF_CLIENT: String = A5.a_2.a(-220864437333144L)
        private val BF_DEVICE_ID: String = A5.a_2.a(-220568084589720L)

        @JvmStatic
        @get:Synchronized
        val instance: XpointSdk
            get() {
                // The first access without a prior `init` creates the instance with a built-in key
                // and an empty in-memory configuration.
                if (xpointSdk == null) {
                    xpointSdk = init(A5.a_2.a(-223157949869208L), InMemoryConfigurationProvider())
                }
                return xpointSdk!!
            }

        internal val instanceUnsafe get() = xpointSdk

        @JvmStatic
        fun init(safetyNetApiKey: String, configurationProvider: ConfigurationProvider): XpointSdk {
            // A repeated call logs and returns the existing instance, ignoring the new key and
            // provider.
            if (xpointSdk != null) {
                getLogger().a(A5.a_2.a(-222676913532056L))
                return xpointSdk!!
            }

            // Services receive a property reference, not the value, so reads see whatever key is
            // stored at that time, including one replaced by `init(credentialProvider)`.
            storedSafetyNetApiKey = safetyNetApiKey

            val context = requireNotNull(appContext) { A5.a_2.a(-222848712223896L) }

            // On one manufacturer a provider class is loaded by name with a `Context` constructor;
            // any exception, such as a missing class or failed cast, falls back to the Google
            // provider.
            val location = if (Build.MANUFACTURER.lowercase() == A5.a_2.a(-223256734117016L)) {
                try {
                    Class.forName(A5.a_2.a(-223218079411352L))
                        .getConstructor(Context::class.java)
                        .newInstance(context) as XpointLocationProvider
                } catch (ex: Exception) {
                    GoogleXpointLocationProvider(context)
                }
            } else {
                GoogleXpointLocationProvider(context)
            }

            location.serviceAvailability(context, getLogger())

            val sdkApi = XpointSdkServices(
                appContext = context,
                safetyNetApiKey = ::storedSafetyNetApiKey,
                location = location
            )

            // Published before the SDK is created because `subscribeLocationUpdates` reads
            // `XpointSdkServices.instance`.
            XpointSdkServices.updateInstance(sdkApi)

            return XpointSdk(sdkApi).also { sdk ->
                xpointSdk = sdk

                // `false` lets `init` succeed without location permission; `login` or
                // `checkIfInitiated` try again later.
                subscribeLocationUpdates(false)

                // The returned value is kept, and `doOnNoActiveSessions` unregisters only while it
                // is non-null.
                wifiManagerIntent = context.registerReceiver(
                    wifiScanReceiver,
                    IntentFilter(A5.a_2.a(-223995468491928L))
                )

                // Only non-null configuration values are applied.
                configurationProvider.client?.let(sdk::updateClientKey)
                configurationProvider.userId?.let(sdk::updateUserId)
                configurationProvider.customData?.let { sdk.updateCustomData(it) }
                configurationProvider.clientBrand?.let(sdk::updateClientBrand)

                sdk.start({}, {})
            }
        }

        @JvmStatic
        fun enableTimeouts() {
            // Intentionally a no-op.
        }

        internal fun use(context: Context) {
            this.appContext = context
        }

        @JvmStatic
        val apiInstance: XpointSdkApi
            get() = instance

        private var wifiManagerIntent: Intent? = null
        private val wifiScanReceiver = WifiScanReceiver()

        @JvmStatic
        fun setLoggingSeverity(severity: Severity) {
            Logger.setMinSeverity(severity)
        }

        private var locationUpdatesSubscribed = AtomicBoolean(false)

        // Throws when location permission is missing and throwIfNoPermission is set.
        private fun subscribeLocationUpdates(throwIfNoPermission: Boolean) {
            // The flag keeps repeated calls from subscribing twice.
            if (!locationUpdatesSubscribed.get()) {
                val services = XpointSdkServices.instance
                if (services.permissionChecker.hasLocationPermissions) {
                    services.subscribeLocationUpdates(
                        LOCATION_UPDATE_INTERVAL_MS, LOCATION_FASTEST_UPDATE_INTERVAL_MS
                    )
                    locationUpdatesSubscribed.set(true)
                    return
                }
                // Reached only when not yet subscribed and permission is missing.
                if (throwIfNoPermission) {
                    throw RuntimeException(A5.a_2.a(-215895160171672L))
                }
            }
        }

        private fun unsubscribeLocationUpdates() {
            // Clearing the flag lets a later `login` or `checkIfInitiated` subscribe again.
            if (locationUpdatesSubscribed.get()) {
                XpointSdkServices.instance.unsubscribeLocationUpdates()
                locationUpdatesSubscribed.set(false)
            }
        }
    }

    /**
     * Unlike the companion `init`, custom data is passed on even when null.
     */
    fun init(credentialProvider: CredentialProvider) {
        storedSafetyNetApiKey = credentialProvider.safetyNetApiKey
        credentialProvider.client?.let(::updateClientKey)
        credentialProvider.userId?.let(::updateUserId)
        updateCustomData(credentialProvider.customData)
    }

    fun enableTimeout() {
    }

    /**
     * The call runs on a new thread, but `join` blocks the caller until it ends. Any exception is
     * swallowed, so a failing lookup returns null, just as a lookup that finds no area does.
     */
    fun suitableJurisdictionAreaTC(deviceIp: String, deviceLocation: String? = null): JurisdictionAreas? =
        AtomicReference<JurisdictionAreas?>(null).also { result ->
            Thread {
                val jurisdiction = runCatching {
                    this.suitableJurisdictionArea(deviceIp = deviceIp, deviceLocation = deviceLocation)
                }.getOrNull()
                result.set(jurisdiction)
            }.apply {
                start()
                join()
            }
        }.get()

    override fun doOnNoActiveSessions() {
        unsubscribeLocationUpdates()
        // Clearing the field after unregistering keeps a second call from unregistering again.
        wifiManagerIntent?.let {
            requireNotNull(appContext) { A5.a_2.a(-220048393546904L) }.unregisterReceiver(wifiScanReceiver)
            wifiManagerIntent = null
        }
    }

    /**
     * Location updates stop before the base class ends wagering.
     */
    override fun wageringEnd(onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        unsubscribeLocationUpdates()
        super.wageringEnd(onSuccess, onError)
    }

    internal override fun checkIfInitiated() {
        super.checkIfInitiated()
        // Runs only after the base check returns; missing permission then throws instead of
        // passing silently.
        subscribeLocationUpdates(true)
    }

    override fun login(deviceIp: String, deviceLocation: String?, sessionId: String?) {
        super.login(deviceIp, deviceLocation, sessionId)
        // Subscribes only after the base login returns without throwing; missing permission is
        // ignored here.
        subscribeLocationUpdates(false)
    }
}
