/*
 * Holds a reference to a cafe order, built from a JSON object.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

class CafeOrderRef(val id: String, val name: String? = null, val items: String = "", val status: String = "", val mode: String? = null) {
    companion object {
        /**
         * A null object or a missing id string yields null; missing items and status become empty
         * strings.
         */
        fun from(o: JsonObject?): CafeOrderRef? = o?.str("id")?.let {
            CafeOrderRef(it, o.str("name"), o.str("items").orEmpty(), o.str("status").orEmpty(), o.str("mode"))
        }
    }
}
