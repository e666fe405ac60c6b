/*
 * Holds the dashboard card for one box and builds it either from a JSON object or as a fixed
 * sample. The from factory reads each field with a fallback: name and colours get set defaults,
 * texts become empty strings and flags become false when their read gives null. The address never
 * comes from the JSON; the caller passes it in.
 */
package au.ixterio.vantage.net

import kotlinx.serialization.json.JsonObject

/**
 * A box's dashboard card as read from its JSON: its name, address,
 * colours, sources, pages and tools.
 */
data class BoxFound(
    val name: String,
    val address: String,
    val accent: String,
    val paper: String,
    val ink: String,
    val sources: List<Source>,
    val pages: List<String>,
    val setupNeeded: Boolean = false,
    val trade: String? = null,
    val tools: List<Tool> = emptyList(),
) {
    /**
     * One tool entry from the JSON tools array; from turns each field whose read gives null into
     * an empty string.
     */
    data class Tool(
        val id: String,
        val name: String,
        val detail: String,
    )

    /**
     * Built by from out of each entry under the JSON key runs, not sources. The sample passes five
     * positional fields and leaves kind as source.
     */
    data class Source(
        val name: String,
        val detail: String,
        val gives: String,
        val icon: String,
        val on: Boolean,
        /** "box" / "agent" / "source"; anything else is read as "source". */
        val kind: String = "source",
    )

    companion object {
        /**
         * kind is kept only on an exact match with one of the three words, so "Agent" or "robot"
         * both become "source". setupNeeded is true only when its read gives true, so null and
         * false both give false.
         */
        fun from(json: JsonObject?, address: String): BoxFound {
            // Colours sit in a nested colours object. Accent, paper and ink each fall back to
            // their own hex default when their read gives null.
            val colours = json.o("colours")
            return BoxFound(
                name = json.str("name") ?: "Your business",
                address = address,
                accent = colours.str("accent") ?: "#163300",
                paper = colours.str("paper") ?: "#F3F1EC",
                ink = colours.str("ink") ?: "#161614",
                sources = json.list("runs").map { r ->
                    Source(
                        name = r.str("name").orEmpty(),
                        detail = r.str("detail").orEmpty(),
                        gives = r.str("gives").orEmpty(),
                        icon = r.str("icon").orEmpty(),
                        on = r.bool("on") ?: false,
                        kind = r.str("kind")?.takeIf { it in listOf("box", "agent", "source") } ?: "source",
                    )
                },
                pages = json.strings("pages"),
                setupNeeded = json.bool("setupNeeded") == true,
                trade = json.str("trade"),
                tools = json.list("tools").map { t ->
                    Tool(
                        id = t.str("id").orEmpty(),
                        name = t.str("name").orEmpty(),
                        detail = t.str("detail").orEmpty(),
                    )
                },
            )
        }

        /** A fixed sample card for the given address. */
        fun sample(address: String) = BoxFound(
            name = "Example Study",
            address = address,
            accent = "#BE4327",
            paper = "#EFE7D8",
            ink = "#221B12",
            sources = listOf(
                Source("Stripe", "3 plans · charged in USD, paid out in AUD",
                    "Money", "creditcard.fill", true),
                Source("Supabase", "people · study days · lessons · Pro grants",
                    "People", "person.3.fill", true),
                Source("Google Play", "sales, counted through Supabase",
                    "Money", "play.rectangle.fill", true),
                Source("Vercel", "deploys of study.example",
                    "Health", "shippingbox.fill", true),
                Source("Resend", "not connected yet",
                    "Email", "envelope.fill", false),
                Source("Agents", "none on this box",
                    "Agents", "bubble.left.and.bubble.right.fill", false),
            ),
            pages = listOf("Home", "People", "Money", "Health"),
        )
    }
}
