/*
 * Builds chat search records by loading the agent and guest directory with its room list, then
 * fetching each room's recent messages and shared files concurrently. Every message and file
 * becomes an SRecord that opens its room. Returns null if the directory request fails.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun chatRecords(): List<SRecord>? = coroutineScope {
    val a = SearchIndex.house("agents?business=ixterio") ?: return@coroutineScope null
    // Maps sender id to display name. Guests come after agents, so a guest entry wins when ids
    // collide.
    val names = (a.list("agents") + a.list("guests")).associate { ((it.str("id") ?: "") to (it.str("name") ?: "")) }
    a.list("rooms").map { room ->
        async {
            val rid = room.str("id") ?: ""; val title = room.str("title") ?: ""
            val out = ArrayList<SRecord>()
            SearchIndex.house("rooms/$rid?peek=1")?.let { r ->
                for (m in r.list("messages").takeLast(250)) {
                    val text = m.str("text") ?: ""
                    if (m.bool("system") == true || text.isEmpty()) continue
                    // An unknown sender id shows as the raw id. A missing sender shows as "You".
                    val who = m.str("senderId")?.let { names[it] ?: it } ?: "You"
                    out += SRecord("msg${m.str("id")}", SKind.Chat, "$title: ${text.take(90).replace("\n", " ")}",
                        "$who · ${text.take(240).replace("\n", " ")}",
                        SearchIndex.ms(m.dbl("ts")), SearchIndex.firstAmount(text), "$who $title", SOpen.Room(rid))
                }
            }
            // Files are fetched independently, so a failed fetch drops only that room's files.
            SearchIndex.house("rooms/$rid/files")?.let { d ->
                for (f in d.list("files"))
                    out += SRecord("file${f.str("id")}", SKind.File, f.str("name") ?: "File",
                        "Shared in $title · ${SearchIndex.bytes((f.int_("size") ?: 0).toLong())}",
                        SearchIndex.ms(f.dbl("ts")), null, title, SOpen.Room(rid))
            }
            out
        }
    }.awaitAll().flatten()
}
