/*
 * Uploads picked files one at a time to the agents service. Each file accepted with status 200 is
 * added to pending as an attachment, and any other status or exception sets failure. uploading
 * stays true for the whole loop.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.House
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.json.Json

internal suspend fun uploadPicked(picked: List<File>,
                                 uploading: MutableState<Boolean>,
                                 pending: SnapshotStateList<Att>,
                                 failure: MutableState<String>) {
    uploading.value = true
    // Only the first 50 files are sent, so with 60 picked the last 10 are dropped without any
    // message.
    picked.take(50).forEach { f ->
        try {
            val url = Http.join(AgentsApi.base ?: "", "uploads")
            // Spaces in the name become %20 rather than +, so "my file.pdf" is sent as
            // my%20file.pdf.
            val headers = mapOf(
                "Authorization" to "Bearer " + House.key,
                "X-File-Name" to URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
            )
            val (status, data) = Http.send("POST", url, headers, f.readBytes(), 600L)
            if (status == 200) {
                val obj = Json.parseToJsonElement(String(data)).obj
                // A 200 reply whose body is not a JSON object adds nothing and sets no failure.
                if (obj != null) {
                    pending.add(
                        Att(
                            str(obj, "id") ?: "",
                            str(obj, "name") ?: f.name,
                            str(obj, "kind") ?: "",
                            int_(obj, "size") ?: f.length().toInt()
                        )
                    )
                }
            } else {
                failure.value = "That file could not be added."
            }
        } catch (e: Throwable) {
            // Catching here lets the remaining files still upload after one fails, and failure
            // keeps the same message.
            failure.value = "That file could not be added."
        }
    }
    uploading.value = false
}
