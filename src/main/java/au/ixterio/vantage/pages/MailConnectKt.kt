/*
 * Runs a mail-connect sheet whose fields and status all live in Compose MutableState passed in by
 * the caller. The launcher checks readiness and a busy flag, then posts a JSON connect request
 * inside a coroutine. It writes the reply's fields back into that state. The post helper turns any
 * exception into the shared problem message and a null reply, so the launcher only checks for
 * null. Small read and write helpers wrap each state access.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import au.ixterio.vantage.net.postJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object MailConnectKt {

    // Posts the connect request for the chosen provider and applies the reply.
    // Microsoft gets a device-code sign-in; the others connect with address and password.
    private fun mailConnectSheetGo(ready: Boolean, scope: CoroutineScope, working: MutableState<Boolean>, problem: MutableState<String?>, provider: String, done: () -> Unit, tenant: MutableState<String>, clientId: MutableState<String>, path: String, code: MutableState<String?>, codeUrl: MutableState<String?>, every: MutableState<Double>, address: MutableState<String>, password: MutableState<String>, imapHost: MutableState<String>, smtpHost: MutableState<String>, smtpPort: MutableState<String>) {
        // Nothing happens unless ready is true and no request is in flight, so repeated calls
        // cannot start overlapping posts.
        if (ready && !isWorking(working)) {
            // The busy flag is set before launching, so the guard above rejects further calls
            // while the coroutine runs.
            writeWorking(working, true)
            // The old problem is cleared so a stale message from an earlier attempt is not shown
            // during this one.
            writeProblem(problem, null)
            scope.launch {
                if (provider == "microsoft") {
                    // The device-code request sends only the trimmed tenant and client id with a
                    // timeout of 60. Its reply carries a code to show, so done is not called on
                    // this branch.
                    val reply = mailConnectSheetPost(path, problem, buildJsonObject {
                        put("provider", "microsoft")
                        put("tenant", readTenant(tenant).trim())
                        put("clientId", readClientId(clientId).trim())
                    }, 60L)
                    if (reply != null) {
                        // The code is always overwritten, possibly with null, while url and every
                        // keep their previous values when the reply lacks them.
                        writeCode(code, str(reply, "code"))
                        str(reply, "url")?.let { writeCodeUrl(codeUrl, it) }
                        dbl(reply, "every")?.let { writeEvery(every, it) }
                    }
                } else {
                    // This request uses a longer timeout of 90. Only the provider "other" also
                    // sends the IMAP host, SMTP host and SMTP port, each trimmed, with the port
                    // sent as text.
                    val reply = mailConnectSheetPost(path, problem, buildJsonObject {
                        put("provider", provider)
                        put("address", readAddress(address).trim())
                        put("password", readPassword(password).trim())
                        if (provider == "other") {
                            put("imapHost", readImapHost(imapHost).trim())
                            put("smtpHost", readSmtpHost(smtpHost).trim())
                            put("smtpPort", readSmtpPort(smtpPort).trim())
                        }
                    }, 90L)
                    if (reply != null) {
                        // On success the password state is emptied before done runs. On a null
                        // reply it stays in place and problem holds the error.
                        writePassword(password, "")
                        done()
                    }
                }
                // This runs after both success and a null reply, because failures are caught
                // inside the post helper.
                writeWorking(working, false)
            }
            return
        }
    }

    // Picks the given mail kind for the business.
    private fun mailConnectPickAction(k: MailKind, b: Business, done: () -> Unit) {
        pick(b, done, k.id)
    }

    private fun isWorking(working: MutableState<Boolean>): Boolean = working.value

    private fun writeWorking(working: MutableState<Boolean>, z: Boolean) { working.value = z }

    private fun writeProblem(problem: MutableState<String?>, s: String?) { problem.value = s }

    private fun readTenant(tenant: MutableState<String>): String = tenant.value

    private fun readClientId(clientId: MutableState<String>): String = clientId.value

    private fun readAddress(address: MutableState<String>): String = address.value

    private fun readPassword(password: MutableState<String>): String = password.value

    private fun readImapHost(imapHost: MutableState<String>): String = imapHost.value

    private fun readSmtpHost(smtpHost: MutableState<String>): String = smtpHost.value

    private fun readSmtpPort(smtpPort: MutableState<String>): String = smtpPort.value

    private fun writeCode(code: MutableState<String?>, s: String?) { code.value = s }

    private fun writeCodeUrl(codeUrl: MutableState<String?>, s: String) { codeUrl.value = s }

    private fun writeEvery(every: MutableState<Double>, d: Double) { every.value = d }

    private fun writePassword(password: MutableState<String>, s: String) { password.value = s }

    // Posts to the connect path; a failure is shown as the problem and gives null.
    private suspend fun mailConnectSheetPost(path: String, problem: MutableState<String?>, body: JsonObject, timeout: Long): JsonObject? =
        try {
            postJson(path, body, timeout)
        } catch (e: Exception) {
            // Only the exception's message is kept. When the message is null, problem stays null
            // even though the reply is null.
            problem.value = e.message
            null
        }
}
