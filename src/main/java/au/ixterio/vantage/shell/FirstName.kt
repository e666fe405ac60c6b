package au.ixterio.vantage.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

// The user's first name. It starts from VANTAGE_FIRST_NAME or, off Windows,
// from the account's full name. load() fills it in if it is still blank.
object FirstName {
    /**
     * Compose state, so UI reading it updates when load() assigns it. A set but empty
     * VANTAGE_FIRST_NAME skips macName() and leaves this blank for load() to fill.
     */
    var value by mutableStateOf(
        System.getenv("VANTAGE_FIRST_NAME")
            ?: if (Files.isWindows) "" else macName(),
    )

    private fun macName(): String {
        // `id -F` prints the account's full name. Only the first word is kept.
        // Any failure yields "".
        return try {
            ProcessBuilder("id", "-F")
                .start()
                .inputStream
                .bufferedReader()
                .readText()
                .trim()
                .split(" ")
                .first()
        } catch (_: Throwable) {
            ""
        }
    }

    suspend fun load() {
        // Any non-blank start value skips the network call.
        if (value.isNotEmpty()) return
        // The owner name from the business settings is preferred. If that
        // call fails, the OS user name is used. Only the first word is kept,
        // with its first letter capitalised.
        var name = try {
            (AgentsApi.get("phone?business=ixterio") as JsonObject).o("settings").str("ownerName")
        } catch (_: Throwable) { null }
            ?: (System.getProperty("user.name") ?: "")
        // Splitting "" yields [""], so first() cannot throw. "  jane doe" becomes "jane", then
        // "Jane".
        name = name.trim().split(" ").first()
        // Guards name[0], which would throw on an empty name.
        if (name.isNotEmpty()) {
            name = name[0].uppercase() + name.substring(1)
        }
        value = name
    }
}
