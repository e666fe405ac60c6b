package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudAccount

/**
 * Asks the cloud account to send the email code again. Used by the cloud trust page.
 */
suspend fun sendEmailCodeAgain() {
    // Makes the same request as the first send, so both behave identically.
    CloudAccount.sendEmailCode()
}
