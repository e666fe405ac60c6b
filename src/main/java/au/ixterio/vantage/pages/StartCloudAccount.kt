package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudAccount

import kotlinx.coroutines.CoroutineScope

/**
 * Starts the cloud account in the given scope. Used by the cloud-unreachable page.
 */
suspend fun startCloudAccount(scope: CoroutineScope) {
    // The caller's scope is handed on as is; no scope is created here.
    CloudAccount.start(scope)
}
