/*
 * Calls DigiAccount.logOut and suspends until it returns.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.DigiAccount

suspend fun topicBodyLogOutFirst() {
    DigiAccount.logOut()
}
