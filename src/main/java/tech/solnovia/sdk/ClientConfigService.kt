package tech.solnovia.sdk

/**
 * The internal constructor means only code in this module can subclass it, such as
 * ClientConfigServiceImpl.
 */
abstract class ClientConfigService internal constructor() {

	public abstract suspend fun getClientConfig(clientKey: String, routingServiceUrl: String): ClientConfig
	public abstract suspend fun isClientKeyValid(clientKey: String, routingServiceUrl: String, ignoreCache: Boolean = false): Boolean
}
