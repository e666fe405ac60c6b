package au.ixterio.vantage.pages

import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

/// One message.
class Msg(
    val id: String,
    val senderId: String?,
    val text: String,
    val system: Boolean,
    val ts: Double,

    /// The open room this arrived in, if any.
    val openRoom: String?,

    /// The typed object attached to the message, when there is one.
    val card: JsonObject?,

    /// A question put to the viewer, when there is one.
    val choice: JsonObject?,

    /// The delivery status; its `fallback` may be repeated in [text].
    val status: JsonObject?,
    val files: List<Att>,

    /// How long this message took to produce, and what was worked through, when known.
    val thought: MsgThought? = null,
) {
    /// The text without the fallback copies of the status, card and choice that may be written into it.
    fun getTextBesideCard(): String {
        var t = text
        (status.str("fallback"))?.let { t = t.replaceFirst(it, "") }
        // Card then choice, each stripped only when trailing: "hi C" with card fallback "C" gives
        // "hi".
        listOf(card.str("fallback"), choice.str("fallback")).filterNotNull().forEach { fb ->
            if (t.endsWith(fb)) t = t.dropLast(fb.length)
        }
        return t.trim()
    }
}
