package au.ixterio.vantage.pages

import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

class SearchRead(j: JsonObject) {
    val intent = j.str("intent")
    private val intentChances = j.o("intentChances")
    val direct = j.str("direct")
    private val directChances = j.o("directChances")
    val effort = j.str("effort")
    private val effortChances = j.o("effortChances")
    /**
     * Entries that are not numbers are dropped rather than failing the whole read.
     */
    val scores = j.o("scores")?.mapNotNull { (k, v) -> ((v as? JsonPrimitive)?.doubleOrNull)?.let { k to it } }?.toMap()
    /**
     * An intent with no recorded chance counts as 0.0.
     */
    fun chance(i: String) = intentChances.dbl(i) ?: 0.0
    /** The direct target, but only when the reader is sure enough to act on. */
    val sureDirect: String? get() {
        val d = direct ?: return null
        // "none" means no target, whatever chance it was given.
        if (d == "none") return null
        return if ((directChances.dbl(d) ?: 0.0) >= 0.6) d else null
    }
    /** True when the reader is sure enough that the query is a plain lookup. */
    val isLookup get() = effort == "lookup" && (effortChances.dbl("lookup") ?: 0.0) >= 0.6
}
