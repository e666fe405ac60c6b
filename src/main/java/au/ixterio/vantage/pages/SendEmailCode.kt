package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudAccount

/**
 * Asks the cloud account to send an email code. Used by the cloud trust page.
 */
suspend fun sendEmailCode() {
    // Any failure from sendEmailCode propagates to the page unchanged.
    CloudAccount.sendEmailCode()
}
