package tech.solnovia.sdk

/**
 * Performs a connectivity probe against the production routing service, broadcasts the
 * result over [connectivityStatusFlow], and — when online — submits stored results.
 */
internal suspend fun CommonSdk.checkConnectivity() {
    // Any exception from the probe counts as offline, so the flow still receives a value.
    val isServiceAccessible: Boolean = runCatching { clientConfigService.isClientKeyValid("def", EnvironmentType.PROD.routingServiceURL) }.getOrDefault(false)
    connectivityStatusFlow.emit(isServiceAccessible)
    if (isServiceAccessible) {
        trySubmitStoredResults()
    }
}
