package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.LocalTime

/** A box and where it stands, read once from its report. Nothing here waits on the network: it is all already fetched. */
class Machine(
    val id: String,
    val label: String?,
    val note: String?,
    val ok: Boolean?,
    val error: String?,
    val platform: String?,
    val uptimeS: Double?,
    val cpuTotal: Double?,
    val cores: List<Double>,
    val cpuCount: Double?,
    val load1: Double?,
    val load5: Double?,
    val load15: Double?,
    val memTotal: Double?,
    val memUsed: Double?,
    val memPct: Double?,
    val swapTotal: Double?,
    val swapUsed: Double?,
    val disks: List<Triple<String, Pair<Double?, Double?>, Double?>>,
    val hasCpu: Boolean,
    val hasMem: Boolean,
    /** When the phone last heard from this box: a local clock time, not an age. */
    val heard: LocalTime = LocalTime.now(),
) {
    val name: String get() = label ?: id

    /** True only when the box is not marked down AND its report carried numbers. */
    val reporting: Boolean get() = ok != false && (hasCpu || hasMem)

    /**
     * A box that isn't connected yet must not read as broken. Matched loosely
     * on the wording of the error rather than on exact phrases.
     */
    val notSetUp: Boolean
        get() = !reporting && Regex("not authori[sz]ed|no report yet|not installed", RegexOption.IGNORE_CASE)
            .containsMatchIn(error ?: "no report yet")

    /** Every disk except the boot partitions. */
    val realDisks get() = disks.filter { !it.first.startsWith("/boot") }

    /**
     * The disk with the highest percentage, where a missing percentage counts as 0. It is null
     * when only boot partitions or no disks were reported.
     */
    val fullest get() = realDisks.maxByOrNull { it.third ?: 0.0 }

    /** Swap as a percentage, or null if this box has no swap or didn't say. */
    val swapPct: Double?
        get() = swapTotal?.takeIf { it > 0 }?.let { (swapUsed ?: 0.0) / it * 100 }

    /** The reported CPU count, else the number of per-core readings (at least one). */
    val coreCount: Double get() = cpuCount ?: cores.size.coerceAtLeast(1).toDouble()

    /** Why this box needs attention, or null if nothing is off. */
    val warning: String?
        get() = if (!reporting) error ?: "not reporting"
            else buildList {
                // Thresholds are inclusive. Memory warns at 85% and swap at 60%, so 3 of 4 GB swap
                // (75%) warns. Messages show rounded whole percentages.
                if (memPct != null && memPct >= 85) add("memory ${Math.round(memPct)}% full")
                swapPct?.let { if (it >= 60) add("swap ${Math.round(it)}% used") }
                // Only the fullest disk is checked, so a second disk over 85% adds no extra text.
                fullest?.let { (mount, _, pct) -> if (pct != null && pct >= 85) add("disk $mount ${Math.round(pct)}% full") }
                // Warns when the five-minute load reaches 1.5 per core. For example, 4 cores warn
                // from a load of 6.0. maxOf keeps the threshold at 1.5 or above even when the
                // reported count is 0.
                load5?.let { load -> if (load >= maxOf(coreCount, 1.0) * 1.5)
                    add("load ${"%.1f".format(load)} on ${coreCount.toInt()} cores") }
            }.takeIf { it.isNotEmpty() }?.joinToString(", ")

    /** A box that isn't reporting never gets the warning colour. */
    val tone: Color get() = if (!reporting) (if (notSetUp) Look.ink3 else Look.bad)
                            else if (warning == null) Look.good else Look.warn

    companion object {
        /**
         * One box from its entry and its report. A missing cpu or memory block
         * means not reporting; a present one is used as it is, zeros included.
         */
        fun from(j: JsonObject?, id: String, label: String?, note: String?): Machine {
            // A null block here is what makes hasCpu or hasMem false below, and that decides
            // reporting.
            val cpu = j.o("cpu")
            val mem = j.o("memory")
            // Values in the report win over the entry's id, label and note, which serve only as
            // fallbacks.
            return Machine(
                id         = j.str("id") ?: id,
                label      = j.str("label") ?: label,
                note       = j.str("note") ?: note,
                ok         = j.bool("ok"),
                error      = j.str("error"),
                platform   = j.str("platform"),
                uptimeS    = j.dbl("uptime_s"),
                cpuTotal   = cpu.dbl("total"),
                cores      = (cpu?.get("cores") as? JsonArray)
                                ?.mapNotNull { (it as? JsonPrimitive)?.content?.toDoubleOrNull() } ?: emptyList(),
                cpuCount   = cpu.dbl("count"),
                load1      = cpu.dbl("load1"),
                load5      = cpu.dbl("load5"),
                load15     = cpu.dbl("load15"),
                memTotal   = mem.dbl("total"),
                memUsed    = mem.dbl("used"),
                memPct     = mem.dbl("pct"),
                swapTotal  = mem.dbl("swap_total"),
                swapUsed   = mem.dbl("swap_used"),
                disks      = list(j, "disks").map {
                    // A disk with no mount is kept under an empty name rather than dropped.
                    Triple(it.str("mount").orEmpty(), it.dbl("used") to it.dbl("total"), it.dbl("pct"))
                },
                hasCpu     = cpu != null,
                hasMem     = mem != null,
            )
        }
    }
}
