package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.net.URLEncoder
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// the machines Pulse lists, each asked for on its own; asked again no more
// than once a minute unless forced
object Machines {
    var list by mutableStateOf<List<Machine>>(emptyList())
    var loaded by mutableStateOf(false)
    var trouble by mutableStateOf<String?>(null)

    private var lastAsked = 0L
    private var asking = false

    suspend fun load(force: Boolean = false) {
        coroutineScope {
            // A call made while one is running returns at once, even when forced.
            if (asking) return@coroutineScope
            // lastAsked starts at 0, so the first call always asks; later ones within a minute of
            // the last finish are skipped unless forced.
            if (!force && System.currentTimeMillis() - lastAsked < 60_000) return@coroutineScope
            asking = true
            try {
                val hosts = Http.json("GET", Http.join(Addresses.pulse, "api/hosts"), timeoutS = 15).obj.list("hosts")
                // All machines are asked at once; awaitAll keeps the order Pulse gave.
                list = hosts.map { h ->
                    async {
                        val id = h.str("id") ?: ""
                        // One machine failing is caught here, so it never fails the whole load.
                        val rack = runCatching {
                            // Encoding keeps characters such as "&" or spaces inside the query
                            // value.
                            val enc = URLEncoder.encode(id, "UTF-8")
                            Http.json("GET", Http.join(Addresses.pulse, "api/host?host=$enc"), timeoutS = 30).obj
                        }.getOrNull()
                        // a machine that does not answer is still listed
                        if (rack == null) Machine(id, h.str("label"), h.str("note"), false,
                            "not answering", null, null, null, emptyList(), null, null, null, null, null, null,
                            null, null, null, emptyList(), false, false)
                        else Machine.from(rack, id, h.str("label"), h.str("note"))
                    }
                }.awaitAll()
                trouble = null
            } catch (e: Exception) { trouble = "Pulse did not list its machines" }
            loaded = true
            // Stamped even on failure, so a failed load also waits a minute.
            lastAsked = System.currentTimeMillis()
            asking = false
        }
    }
}
