package tech.solnovia.sdk

import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withContext
import tech.solnovia.CasMap
import tech.solnovia.getOrPutExpiring

@Suppress("NewApi")
internal class ClientConfigServiceImpl(
	private val state: State,
	private val xpointApi: XpointApi,
	private val apiInteractionContext: CoroutineContext,
	private val pinger: Pinger,
	private val currentTimeMillis: () -> Long
) : ClientConfigService() {

	/**
	 * Keyed by the client key and routing URL pair, and shared by both public methods, so a config
	 * loaded by one can be reused by the other.
	 */
	val cache = CasMap.forCache<Pair<String, String>, Pair<ClientConfig, Long>>()

	// Any failure while resolving or parsing yields the NO_CONFIG marker instead of an exception
	private suspend fun load(clientKey: String, routingServiceUrl: String): ClientConfig = runCatching {
		// Only the remote resolve call is switched to apiInteractionContext.
		val json = withContext(apiInteractionContext) {
			xpointApi.resolveRoutedEnvironment(clientKey, routingServiceUrl)
		}
		// A host counts as reachable when performPing returns without throwing.
		ClientConfig.parse(clientKey, json, { host, pingUrl ->
			runCatching { pinger.performPing(null, host, 1, pingUrl) }.isSuccess
		}, currentTimeMillis)
	}.getOrElse { ClientConfig.NO_CONFIG }

	override suspend fun getClientConfig(clientKey: String, routingServiceUrl: String): ClientConfig {
		// Entries expire after 10 minutes, measured with the injected clock.
		val conf = cache.getOrPutExpiring(clientKey to routingServiceUrl, 10.toDuration(DurationUnit.MINUTES), currentTimeMillis) {
			load(clientKey, routingServiceUrl)
		}
		// The identity check singles out load's failure marker and turns it into an exception.
		if (conf === ClientConfig.NO_CONFIG) {
			throw XpointSdkException("Can't load config for key $clientKey")
		}
		return conf
	}

	override suspend fun isClientKeyValid(clientKey: String, routingServiceUrl: String, ignoreCache: Boolean): Boolean = withContext(apiInteractionContext) {
		try {
			state.tryConnecting()
			// ignoreCache is passed on to getOrPutExpiring; this is the only way this lookup
			// differs from getClientConfig's.
			val conf = cache.getOrPutExpiring(clientKey to routingServiceUrl, 10.toDuration(DurationUnit.MINUTES), currentTimeMillis, ignoreCache) {
				load(clientKey, routingServiceUrl)
			}
			if (conf === ClientConfig.NO_CONFIG) {
				throw XpointSdkException("Can't load config for key $clientKey")
			}
			state.finishConnecting()
			true
		} catch (ex: Throwable) {
			state.failConnecting()
			false
		}
	}

}
