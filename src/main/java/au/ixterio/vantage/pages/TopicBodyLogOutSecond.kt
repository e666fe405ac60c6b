/*
 * Same single DigiAccount.logOut call as topicBodyLogOutFirst, suspending until done.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.DigiAccount

suspend fun topicBodyLogOutSecond() {
    DigiAccount.logOut()
}
