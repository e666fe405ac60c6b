/*
 * Builds a CloudCall from a JSON object sent by the cloud, filling in defaults where fields are
 * absent. The companion's read maps the top-level object, its transcript list and the nested order
 * and payLink objects into CloudLineSaid, CloudItem, CloudOrder and CloudPayLink values in one
 * pass. The live flag is worked out from status each time it is read.
 */
package au.ixterio.vantage.net

import kotlinx.serialization.json.JsonObject

/** A phone call as the cloud relays it back, normalised to a presentation shape. */
data class CloudCall(
    val id: String,
    val status: String,
    val at: Long,
    val from: String?,
    val to: String?,
    val seconds: Double?,
    val title: String?,
    val summary: String?,
    val transcript: List<CloudLineSaid>,
    val transferred: Boolean,
    val handled: Boolean,
    val order: CloudOrder?,
    val payLink: CloudPayLink?,
    val recording: Double? = null,
) {
    /**
     * True only for the exact status "live". A missing status defaults to "ended" in read, so such
     * calls are never live.
     */
    val live: Boolean get() = status == "live"

    companion object {
        /**
         * fallbackId becomes the id only when Cloud.flex finds no "id" in the object.
         */
        fun read(d: JsonObject, fallbackId: String): CloudCall {
            // When either nested object is absent, order or payLink stays null rather than being
            // built with empty fields.
            val order = d.o("order")
            val payLink = d.o("payLink")
            // Empty title or summary strings become null, and transferred and handled default to
            // false. A transcript line with no speaker counts as "agent" and has empty text. The
            // recording length comes from a nested "recording" object's seconds.
            return CloudCall(
                id = Cloud.flex(d, "id") ?: fallbackId,
                status = d.str("status") ?: "ended",
                at = Cloud.time(d["at"]),
                from = Cloud.flex(d, "from"),
                to = Cloud.flex(d, "to"),
                seconds = d.dbl("seconds"),
                title = d.str("title")?.takeIf { it.isNotEmpty() },
                summary = d.str("summary")?.takeIf { it.isNotEmpty() },
                transcript = d.list("transcript").map { line ->
                    CloudLineSaid(line.str("who") ?: "agent", line.str("said") ?: "", line.dbl("sec"))
                },
                transferred = d.bool("transferred") ?: false,
                handled = d.bool("handled") ?: false,
                order = order?.let {
                    // Each item defaults to quantity 1.0 and price 0.0, so an item given only a
                    // name counts as one unit at no cost. Empty notes become null.
                    CloudOrder(
                        number = Cloud.flex(it, "number"),
                        lines = it.list("lines").map { line ->
                            CloudItem(line.str("name") ?: "", line.dbl("qty") ?: 1.0,
                                line.dbl("price") ?: 0.0, line.str("notes")?.takeIf { s -> s.isNotEmpty() })
                        },
                        total = it.dbl("total"),
                        name = it.str("name"),
                        mobile = Cloud.flex(it, "mobile"),
                    )
                },
                payLink = payLink?.let {
                    // A pay link with no status is treated as "sent", and receiptSent defaults to
                    // false.
                    CloudPayLink(
                        url = it.str("url"), provider = it.str("provider"),
                        status = it.str("status") ?: "sent", sentAt = Cloud.time(it["sentAt"]),
                        paidAt = Cloud.time(it["paidAt"]), receiptSent = it.bool("receiptSent") ?: false,
                    )
                },
                recording = d.o("recording")?.dbl("seconds"),
            )
        }
    }
}
