/*
 * Holds the form state for a sheet that connects an inbox, plus a local post helper that sends a
 * request through Route and turns any failure into a message in problem. Every field uses
 * rememberSaveable, so typed values survive recreation of the composition.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.shell.PageStack
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/* ---- The sheet: connect your own inbox (IMAP/SMTP) ---- */

@Composable
fun MailConnectSheet(provider: String, endpoint: String? = null, done: () -> Unit) {
    var address by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var imapHost by rememberSaveable { mutableStateOf("") }
    var smtpHost by rememberSaveable { mutableStateOf("") }
    var smtpPort by rememberSaveable { mutableStateOf("587") }
    var tenant by rememberSaveable { mutableStateOf("common") }
    var clientId by rememberSaveable { mutableStateOf("") }
    var working by rememberSaveable { mutableStateOf(false) }
    var problem by rememberSaveable { mutableStateOf("") }

    var code by rememberSaveable { mutableStateOf("") }
    var codeUrl by rememberSaveable { mutableStateOf("") }
    var every by rememberSaveable { mutableStateOf(5.0) }

    /* Posts to the box; on failure the reason lands in `problem` and the result is null. */
    suspend fun post(path: String, body: JsonObject, timeout: Long): JsonObject? =
        try {
            val j = Route.request("POST", path, body, timeout)
            // A reply that is not a JSON object becomes an empty object, so callers can treat null
            // as meaning failure only.
            j.obj ?: buildJsonObject {}
        } catch (e: HttpError) {
            // The message is normalised before it goes to Mail.words, so "Bad Password." becomes
            // "bad-password". When the code is 0, the raw message is shown instead, if there is
            // one.
            problem = Mail.words(e.message?.lowercase(Locale.ROOT)?.replace(' ', '-')?.trimEnd('.'))
                .let { if (e.code == 0) e.message ?: it else it }
            null
        } catch (e: Exception) {
            // Any other exception gets a fixed reachability hint.
            problem = "This device cannot reach your box. Check Tailscale is on, then try again."; null
        }
}
