package tech.solnovia.sdk

private suspend fun CommonSdk.trySubmitDeny(
    session: Session,
    checkResult: CheckResult,
    clientKey: String,
) {
    // Any Exception from the submitter is only logged, so the caller carries on.
    try {
        clientSideDenySubmitter.trySubmit(
            session,
            checkResult,
            clientKey,
        )
    } catch (e: Exception) {
        logger.error("clientSideDenySubmitter failed", e)
    }
}
