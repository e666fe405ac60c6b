package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudAccount

/**
 * Starts trusting this installation with the cloud account. Used by the cloud trust page.
 */
suspend fun beginCloudTrust() {
    // Suspends until beginTrust returns; its exceptions reach the caller unchanged.
    CloudAccount.beginTrust()
}
