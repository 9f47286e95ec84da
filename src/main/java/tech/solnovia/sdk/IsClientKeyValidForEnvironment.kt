/*
 * Validates an already split client key against the routing service URL of the given environment
 * type.
 */
package tech.solnovia.sdk

private suspend fun CommonSdk.isClientKeyValidForEnvironment(
    clientKey: String,
    environmentType: EnvironmentType,
): Boolean = clientConfigService.isClientKeyValid(clientKey, environmentType.routingServiceURL)
