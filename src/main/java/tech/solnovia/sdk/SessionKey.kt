/*
 * Keys sessions on all five fields through data-class equality and copy().
 */
package tech.solnovia.sdk

data class SessionKey(
    val clientKey: String,
    val userId: String,
    val sessionId: String?,
    val clientBrand: String?,
    val environmentType: EnvironmentType
)
