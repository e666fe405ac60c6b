package au.ixterio.vantage.pages

import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * The Airwallex card connector: each call uses [Sample] data when [sample] is set, otherwise the
 * live connector endpoints, and yields null when the request or its parsing fails.
 */
object AirwallexCards {

    /** Branded cards matching [q]; null when the request fails. */
    suspend fun merchants(q: String, src: String): List<Brand>? {
        if (sample) { delay(200); return Sample.find(q) }
        // Percent-encode every byte that is not an ASCII letter or digit.
        val words = q.toByteArray(Charsets.UTF_8).joinToString("") { b ->
            val c = b.toInt() and 0xff
            // Letters and digits pass through, and any other byte, including each UTF-8 byte of a
            // non-ASCII character, becomes %XX. For example, "café 1" becomes "caf%C3%A9%201".
            if (c in 48..57 || c in 65..90 || c in 97..122) c.toChar().toString()
            else String.format(Locale.ROOT, "%%%02X", c)
        }
        val (code, body) = runCatching { call("GET", "connectors/$src/money/merchants?q=" + words) }.getOrNull() ?: return null
        if (code != 200) return null
        val root = json(body) ?: return null
        return root.list("merchants").mapNotNull { parseBrand(it) }
    }

    /** Control state for one card. Null on failure. */
    suspend fun controls(card: String, src: String): Controls? {
        if (sample) { delay(250); return Sample.controls(card) }
        val (code, body) = runCatching { call("GET", "connectors/$src/money/controls/$card") }.getOrNull() ?: return null
        if (code != 200) return null
        // runCatching also turns an unparsable body into null, since json then gives null and !!
        // throws.
        return runCatching { parseControls(json(body)!!) }.getOrNull()
    }

    /** Rate for q=FROM:TO: 1 FROM in TO. Null on failure or when the rate is not positive. */
    suspend fun rate(from: String, to: String): Double? {
        // When both currencies are the same, this returns 1.0 without a request, even in sample
        // mode.
        if (from == to) return 1.0
        if (sample) { delay(150); return Sample.rate(from, to) }
        val (code, body) = runCatching { call("GET", "connectors/airwallex/money/rate?q=$from:$to") }.getOrNull() ?: return null
        if (code != 200) return null
        return json(body).dbl("rate")?.takeIf { it > 0.0 }
    }
}
