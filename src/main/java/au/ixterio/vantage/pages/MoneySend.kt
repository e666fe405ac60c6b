package au.ixterio.vantage.pages

import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.JsonObject

object MoneySend {
    // Transfer kinds that skip the payee-name check.
    val noNameCheck = setOf("wise")

    // A way's PayID: its type and value, either of which may be missing.
    class PayID(val type: String?, val value: String?)

    // Words shown for each transfer status.
    val STATUS_WORDS = mapOf(
        "processing" to "Processing", "held" to "Held for review",
        "sent" to "Sent", "returned" to "Returned to your account",
        "failed" to "Didn't go", "cancelled" to "Cancelled",
    )

    private val transferKinds = setOf("airwallex", "revolutcards", "wise")
    private val SYD = ZoneId.of("Australia/Sydney")

    const val MAX_FILES = 3

    /**
     * 8 × 1024 × 1024 bytes.
     */
    const val MAX_BYTES = 8388608

    const val TOO_BIG = "That's more than 8 MB. Try a smaller file."

    private val emailShape = "^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$".toRegex()

    private const val samplePdf = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF"

    /** Short display name for a transfer kind, or [name] when the kind is not a known one. */
    fun short_(kind: String, name: String): String =
        when (kind) { "airwallex" -> "Airwallex"; "wise" -> "Wise"; "revolutcards" -> "Revolut"; else -> name }

    private val emailPayID = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    // Reads an email, ABN or Australian phone number as a PayID; null when it is none of these.
    fun readPayID(raw: String): ReadPayID? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        if ('@' in t) {
            val e = t.lowercase(Locale.ROOT)
            // The email is lowercased before matching. Anything over 254 characters is refused.
            if (e.length <= 254 && emailPayID.matches(e)) return ReadPayID("email", e, shown = e, label = "Email")
            return null
        }
        // Spaces, dashes, brackets and dots are dropped. A plus anywhere but first then fails the
        // digit check.
        val digits = t.filter { !it.isWhitespace() && it !in "-()." }
        val hadPlus = digits.startsWith("+")
        var d = if (hadPlus) digits.drop(1) else digits
        if (d.isEmpty()) return null
        if (!d.all { it in '0'..'9' }) return null
        // Eleven digits with no plus is read as an ABN, unless it starts with 614, which is an
        // Australian mobile with 61 in front. For example, "51824753556" becomes "ABN 51 824 753
        // 556".
        if (!hadPlus && d.length == 11 && !d.startsWith("614")) {
            val a = d
            return ReadPayID("abn", d, "ABN ${a.substring(0,2)} ${a.substring(2,5)} ${a.substring(5,8)} ${a.substring(8)}", "ABN")
        }
        var core = d
        var inAU = false
        if (hadPlus) {
            if (!core.startsWith("61")) return null
            // Allows a trunk 0 after the country code, so "+61 0412 345 678" reads the same as
            // "+61 412 345 678".
            core = core.drop(2).removePrefix("0")
            inAU = true
        } else if (core.startsWith("61") && core.length >= 11) {
            core = core.drop(2).removePrefix("0")
            inAU = true
        } else if (core.startsWith("0")) {
            core = core.drop(1)
            inAU = true
        }
        val lead = core.firstOrNull() ?: return null
        // After the prefix is removed, exactly nine digits must remain.
        if (core.length != 9) return null
        // A bare mobile such as "412345678" is taken even with no 0 or 61. It is stored as
        // "+61-412345678" and shown as "0412 345 678".
        if (lead == '4') {
            val nat = "0$core"
            val g = { a: Int, b: Int -> nat.substring(a, b) }
            return ReadPayID("phone", "+61-$core", "${g(0,4)} ${g(4,7)} ${g(7,10)}", "Mobile")
        }
        // Geographic numbers need a 0 or 61 prefix. "0212345678" is shown as "02 1234 5678".
        val geo = inAU && "2378".contains(lead)
        if (geo) {
            val nat = "0$core"
            val g = { a: Int, b: Int -> nat.substring(a, b) }
            return ReadPayID("phone", "+61-$core", "${g(0,2)} ${g(2,6)} ${g(6,10)}", "Phone")
        }
        return null
    }

    // Clients not yet in the payee book, matched by name or company and by PayID.
    fun notPayees(list: List<Client>, book: List<Payee>?): List<Client> {
        val have = book ?: emptyList()
        val names = have.map { it.name.lowercase(Locale.ROOT) }.toSet()
        val ids = have.flatMap { it.ways.mapNotNull { w -> w.payid?.value?.lowercase(Locale.ROOT) } }.toSet()
        return list.filter { p ->
            if (listOfNotNull(p.name, p.company).any { it.lowercase(Locale.ROOT) in names }) return@filter false
            !listOfNotNull(p.byPhone?.value, p.byEmail?.value).any { it.lowercase(Locale.ROOT) in ids }
        }
    }

    fun matching(list: List<Client>, q: String): List<Client> {
        val t = q.trim()
        if (t.isEmpty()) return list
        val dq = t.filter(Char::isDigit)
        // Phone digits are compared only when the query holds at least three digits.
        return list.filter { c ->
            listOfNotNull(c.name, c.company, c.email).any { it.contains(t, ignoreCase = true) } ||
                (dq.length >= 3 && (c.phone ?: "").filter(Char::isDigit).contains(dq))
        }
    }

    private fun way(w: kotlinx.serialization.json.JsonObject): Way = Way(
        id = str(w, "id") ?: "",
        currency = str(w, "currency") ?: "AUD",
        label = str(w, "label") ?: "",
        country = str(w, "country"),
        bank = str(w, "bank"),
        bankFull = str(w, "bankFull"),
        kind = str(w, "kind"),
        payid = o(w, "payid")?.let { PayID(str(it, "type"), str(it, "value")) },
        only = strings(w, "only").takeIf { it.isNotEmpty() },
    )

    // A way's label, led by its bank when one is known.
    fun wayShown(label: String, bank: String?): String =
        if (bank.isNullOrBlank()) label
        else "$bank · ${label.replace("BSB ", "").replace(", account ending ", " · ending ")}"

}
