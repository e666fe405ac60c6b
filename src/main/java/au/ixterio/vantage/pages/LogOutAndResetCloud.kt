package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.DigiAccount

/**
 * Signs out of the Digi account, then resets the cloud account state.
 * Used by the cloud trust page.
 */
suspend fun logOutAndResetCloud() {
    // If logOut throws, the reset below never runs.
    DigiAccount.logOut()
    CloudAccount.reset()
}
