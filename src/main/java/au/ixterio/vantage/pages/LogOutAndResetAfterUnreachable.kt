package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.DigiAccount

/**
 * Signs out of the Digi account, then resets the cloud account state.
 * Used by the cloud-unreachable page.
 */
suspend fun logOutAndResetAfterUnreachable() {
    // Same order as on the trust page: a throwing logOut skips the reset.
    DigiAccount.logOut()
    CloudAccount.reset()
}
