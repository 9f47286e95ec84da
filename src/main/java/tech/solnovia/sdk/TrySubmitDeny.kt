/*
 * Submits a client-side deny for a session and check result, logging any exception instead of
 * passing it to the caller.
 */
package tech.solnovia.sdk

internal suspend fun CommonSdk.trySubmitDeny(
    session: Session,
    checkResult: CheckResult,
    clientKey: String,
) {
    try {
        clientSideDenySubmitter.trySubmit(
            session,
            checkResult,
            clientKey,
        )
    } catch (e: Exception) {
        // Only Exception subclasses are caught here; Errors still propagate.
        logger.e("clientSideDenySubmitter failed", e)
    }
}
