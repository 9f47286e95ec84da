package tech.solnovia.sdk

/**
 * The routing service URL of an environment is a setting: the system property
 * `tech.solnovia.routing.<NAME>` overrides the built-in one.
 */
enum class EnvironmentType(private val defaultRoutingServiceURL: String) {
    PROD("https://routing.service.example/routing");

    val routingServiceURL: String
        get() = System.getProperty("tech.solnovia.routing.$name", defaultRoutingServiceURL)

    companion object {
        /** A raw key is `key` (PROD) or `key:ENV`. */
        fun splitRawKey(rawKey: String): Pair<String, EnvironmentType> {
            val env = rawKey.substringAfter(':', PROD.name)
            return rawKey.substringBefore(':') to
                (entries.firstOrNull { it.name == env } ?: throw XpointSdkException("Unknown environment $env"))
        }
    }
}
