package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

// Money arithmetic over the JSON items. Every read is null-safe; a missing
// number counts as zero.
internal object PriceMaths {
    /**
     * The first key present wins, in order from, sell, price; with none the item counts as zero.
     */
    fun paid(i: JsonObject): Double = dbl(i, "from") ?: dbl(i, "sell") ?: dbl(i, "price") ?: 0.0
    /**
     * An unknown or missing kind is costed as a service.
     */
    fun cost(i: JsonObject, rate: Double, used: Double): Double = when (str(i, "kind")) {
        // Hardware: what the part costs plus the hours to fit it.
        "hardware" -> (dbl(i, "cost") ?: 0.0) + (dbl(i, "hrs") ?: 0.0) * rate
        // Care plans: infra plus amortised cost plus the capped hours actually used.
        "care" -> (dbl(i, "infra") ?: 0.0) + (dbl(i, "amort") ?: 0.0) + (dbl(i, "cap") ?: 0.0) * used * rate
        else -> (dbl(i, "hrs") ?: 0.0) * rate + (dbl(i, "hard") ?: 0.0)
    }
    // Margin as a FRACTION of price (0.25 = 25%), null when no price is set.
    fun margin(price: Double, cost: Double): Double? = if (price > 0) (price - cost) / price else null
    // The percent rounds rather than truncates. Locale.ROOT keeps the separators
    // the same on every device.
    fun dollars(v: Double): String =
        if (v.roundToLong().toDouble() == v || abs(v) >= 100) "$" + "%,d".format(Locale.ROOT, v.roundToLong())
        else "$" + "%.2f".format(Locale.ROOT, v)
    /**
     * Rounds to a whole percent, for example 0.256 gives "26%"; null reads "no price".
     */
    fun percent(m: Double?): String = if (m == null) "no price" else (m * 100).roundToLong().toString() + "%"
    /**
     * Any kind other than care or hardware is shown under Services, matching cost.
     */
    fun kindWord(k: String): String = if (k == "care") "Care plans, each month" else if (k == "hardware") "Hardware" else "Services"
    // Null is NOT zero, so it gets its own ink and its own words.
    @Composable fun colour(m: Double?): Color =
        if (m == null) Look.ink3 else if (m < 0) Look.bad else if (m < 0.20) Look.warn else Look.ink2
    /**
     * Uses the same thresholds as colour; null and healthy margins give no line.
     */
    fun line(m: Double?): String? = when {
        m == null -> null
        m < 0 -> "You lose money on every sale at this price."
        m < 0.20 -> "Thin margin."
        else -> null
    }
}
