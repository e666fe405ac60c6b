/*
 * Calls DigiAccount.logOut first, then CloudAccount.reset, one after the other.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.DigiAccount

suspend fun logOutAndResetCloudAccount() {
    DigiAccount.logOut()
    CloudAccount.reset()
}
