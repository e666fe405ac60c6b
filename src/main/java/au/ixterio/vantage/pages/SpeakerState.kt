package au.ixterio.vantage.pages

import kotlinx.serialization.json.buildJsonObject
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The speaker's state as parsed from a JSON object with a required `status` object. Entries that
 * lack their required fields are skipped.
 */
internal class SpeakerState(j: JsonObject) {
    /** Nothing known yet: no device, nothing playing. */
    constructor() : this(buildJsonObject { put("status", buildJsonObject { }) })

    /**
     * Throws if `status` is missing or not an object; read checks for it before constructing.
     */
    val status = o(j, "status")!!
    val device = str(status, "device")
    val state = str(status, "state")
    val volume = dbl(status, "volume")
    /**
     * A missing or null flag counts as not muted.
     */
    val muted = bool(status, "volume_muted") == true
    val title = str(status, "title")
    val at = dbl(status, "current_time")
    val duration = dbl(status, "duration")
    /**
     * Every array element must be an object, or the cast throws. Entries without a name are
     * dropped.
     */
    val devices = list(j, "devices").mapNotNull { e -> (e as JsonObject).let {
        str(it, "name")?.let { n -> Device(n, str(it, "label"), str(it, "kind"),
                                           bool(it, "online"), bool(it, "selected")) }
    } }
    val downloads = list(j, "downloads").mapNotNull { e -> (e as JsonObject).let {
        str(it, "url")?.let { u -> Download(u, str(it, "title"), str(it, "state"), str(it, "error")) }
    } }
    val library = list(j, "library").mapNotNull { e -> (e as JsonObject).let {
        Item(str(it, "id") ?: return@mapNotNull null, str(it, "title") ?: return@mapNotNull null)
    } }
    val soundboard = strings(j, "soundboard")
    /**
     * Uses map rather than mapNotNull, so a queue item without a title stays as a null entry and
     * positions are kept.
     */
    val queue = list(o(j, "queue"), "items").map { str(it as JsonObject, "title") }
    /**
     * A collection without id or title is dropped whole. An entry without id or title drops only
     * that entry.
     */
    val collections = list(j, "collections").mapNotNull { e -> (e as JsonObject).let { c ->
        Collection(
            str(c, "id") ?: return@mapNotNull null,
            str(c, "title") ?: return@mapNotNull null,
            str(c, "by"),
            int_(c, "count"),
            list(c, "items").mapNotNull { ie -> (ie as JsonObject).let { i ->
                Entry(
                    str(i, "id") ?: return@mapNotNull null,
                    str(i, "title") ?: return@mapNotNull null,
                    int_(i, "number"),
                    str(i, "group"),
                )
            } },
        )
    } }

    class Device(val name: String, val label: String?, val kind: String?, val online: Boolean?, val selected: Boolean?)
    class Item(val id: String, val title: String)
    class Download(val url: String, val title: String?, val state: String?, val error: String?)
    class Collection(val id: String, val title: String, val by: String?, val count: Int?, val items: List<Entry>)
    class Entry(val id: String, val title: String, val number: Int?, val group: String?)

    companion object {
        /**
         * Splits "Title, Artist" at the first comma. Two non-empty parts give title and artist;
         * anything else keeps the whole text as the title with no artist.
         */
        fun split(title: String?): Pair<String?, String?> {
            if (title == null) return null to null
            // "Song, Artist" gives ("Song", "Artist"); "A, B, C" gives ("A", "B, C"); "Song,"
            // leaves one part, so the untrimmed "Song," is the title.
            val parts = title.split(",", limit = 2).map { it.trim() }.filter { it.isNotEmpty() }
            return if (parts.size == 2) parts[0] to parts[1] else title to null
        }

        /** Seconds rounded to whole seconds, as `m:ss`. */
        fun clock(seconds: Double): String {
            // 125.6 rounds to 126 and gives "2:06". Minutes are not wrapped into hours, so 3725
            // gives "62:05".
            val total = Math.round(seconds).toInt()
            return "%d:%02d".format(total / 60, total % 60)
        }

        /** Parses [e] if it is an object holding a `status` object; otherwise null. */
        fun read(e: JsonElement?): SpeakerState? = getObj(e)?.let { if (o(it, "status") != null) SpeakerState(it) else null }
    }
}
