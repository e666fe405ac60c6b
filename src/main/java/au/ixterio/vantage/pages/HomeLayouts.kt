/*
 * Keeps each business's dashboard layout, a saved section order and a list of hidden section keys,
 * in Compose state that is read from home-layouts.json once and rewritten whole on every change.
 * Layout turns a partial or stale saved order into a full section list. toggle and move build a
 * new Layout from the current one and pass it to set, which updates state and then saves.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.strings
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Home-screen layouts per business, kept in home-layouts.json. */
object HomeLayouts {
    // Loaded once from the saved file; an unreadable or missing file gives no layouts.
    var all: Map<String, Layout> by mutableStateOf(
        runCatching {
            // A file whose root is not a JSON object fails the !! here, and runCatching turns that
            // into an empty map.
            val o = getObj(Json.parseToJsonElement(Files.dir.resolve("home-layouts.json").readText()))!!
            o.mapValues { (_, v) -> Layout(strings(getObj(v), "order"), strings(getObj(v), "hidden")) }
        }.getOrElse { emptyMap() }
    )

    class Layout(val order: List<String> = emptyList(), val hidden: List<String> = emptyList()) {
        val sections: List<HomeSection>
            get() {
                // Unknown keys are dropped and repeated keys are kept once.
                val kept = order.mapNotNull { k -> HomeSection.entries.find { it.key == k } }.distinct().toMutableList()
                // Sections missing from the saved order go in right after the nearest earlier one that is kept.
                HomeSection.entries.forEachIndexed { i, s ->
                    if (s !in kept) kept.add(HomeSection.entries.take(i).findLast { it in kept }?.let { kept.indexOf(it) + 1 } ?: 0, s)
                }
                // Saved order ["week","needs"] gives [Week, Needs], then [Figures, Week, Needs],
                // then Side, Machines and Shipped follow Needs.
                return kept
            }

        fun shows(s: HomeSection) = s.key !in hidden
        fun column(c: HomeColumn, business: String) = sections.filter { it.column == c && it.applies(business) }
        // An empty saved order gives the enum order, so a default Layout counts as usual.
        val isUsual get() = sections == HomeSection.entries.toList() && hidden.isEmpty()
    }

    private val file: File get() = Files.dir.resolve("home-layouts.json")

    fun of(b: String) = all[b] ?: Layout()

    fun set(b: String, l: Layout) {
        // State changes before the write, so a failed write leaves the new layout in memory only.
        all = all + (b to l)
        runCatching {
            Files.writeKeepingOld(file,
                JsonObject(all.mapValues { (_, v) -> buildJsonObject {
                    put("order", JsonArray(v.order.map { JsonPrimitive(it) }))
                    put("hidden", JsonArray(v.hidden.map { JsonPrimitive(it) }))
                } }).toString()
            )
        }
    }

    /** Switch a section off or on. */
    fun toggle(b: String, s: HomeSection) {
        val l = of(b)
        set(b, Layout(l.order, if (s.key in l.hidden) l.hidden - s.key else l.hidden + s.key))
    }

    /** Move a section up or down within its column. */
    fun move(b: String, s: HomeSection, step: Int) {
        val l = of(b)
        val col = l.column(s.column, b)
        val at = col.indexOf(s)
        // At either end of the column the move does nothing, for example index 0 with step -1.
        if (at + step !in col.indices) return
        val all = l.sections.toMutableList()
        // The swap is done in the full list, so sections in other columns keep their places, and a
        // Machines entry that does not apply is stepped over.
        java.util.Collections.swap(all, all.indexOf(s), all.indexOf(col[at + step]))
        set(b, Layout(all.map { it.key }, l.hidden))
    }
}
