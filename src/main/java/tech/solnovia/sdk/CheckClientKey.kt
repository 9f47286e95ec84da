/*
 * Splits a raw client key into the key and its environment type, then validates the key against
 * that environment's routing service URL.
 */
package tech.solnovia.sdk

internal suspend fun CommonSdk.checkClientKey(clientKey: String): Boolean {
    val (key, environmentType) = EnvironmentType.splitRawKey(clientKey)
    return clientConfigService.isClientKeyValid(key, environmentType.routingServiceURL)
}
