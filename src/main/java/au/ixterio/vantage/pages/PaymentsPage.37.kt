package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.round

// Form for making a new discount code.
@Composable
private fun NewCode(st: PS, p: StripePage.Page) {
    val n = PW.typed(st.codeValue)
    // Strips everything but letters and digits and uppercases, so "spring-10" becomes "SPRING10".
    // The length check below counts this cleaned value.
    val code = st.codeText.uppercase().filter { it.isLetterOrDigit() }
    // Cents are shown only when the amount isn't whole.
    val off = if (st.codeKind == "pct") "${PW.num(n)}% off" else "${PW.money(n, n != round(n))} off"
    // Any value other than "three" or "never" falls to end of month: first of next month at
    // midnight local time, minus one second, which is the month's last second.
    val ends = when (st.codeEnds) {
        "three" -> ZonedDateTime.now().plusMonths(3)
        "never" -> null
        else -> LocalDate.now().withDayOfMonth(1).plusMonths(1)
            .atStartOfDay(ZoneId.systemDefault()).minusSeconds(1)
    }
    val endWords = if (ends != null) "Ends ${PW.fmt(ends, "EEE d MMM")}" else "No end date"
    // The first failing check wins, so only one message shows at a time.
    val missing = when {
        n <= 0 -> "Say how much comes off"
        st.codeKind == "pct" && n > 100 -> "A percentage can't be over 100"
        code.length < 3 -> "Give the code at least 3 letters"
        else -> null
    }
    // Example price used to show what the code takes off.
    val eg = 149.0
    // Percent: round(149 * 10) / 100 = 14.9 for 10%, rounded to cents. Amount: capped at the
    // example price, so 200 off shows 149.
    val cut = if (st.codeKind == "pct") round(eg * n) / 100 else minOf(n, eg)
    val biz = p.account?.name ?: st.b.name
    val shows = missing == null
    CreatePage(
        st, p,
        "Money · Payments · Discounts",
        "New discount code",
        "A code customers type when they pay. Stripe takes the discount off for you.",
        if (missing != null)
            "$missing to carry on." else "Makes the code $code: $off. ${endWords}.",
        missing != null,
        {
            MBtn(
                if (st.busy) "Making…" else "Make the code", "tag", true,
                disabled = st.busy || missing != null
            ) {
                val ask = mutableMapOf<String, Any>(
                    "kind" to if (st.codeKind == "pct") "percent" else "amount",
                    "code" to code,
                    "newCustomersOnly" to st.codeNewOnly
                )
                if (st.codeKind == "pct") ask["percent"] = n
                else {
                    // Converts dollars to whole cents, e.g. 12.5 becomes 1250.
                    ask["cents"] = Math.round(n * 100).toInt(); ask["currency"] = p.currency.lowercase()
                }
                // Sent as an ISO-8601 UTC instant.
                if (ends != null) ask["endsAt"] = ends.toInstant().toString()
                st.run("discount", ask, false) {
                    st.tab = "discounts"
                    "$code is ready: $off."
                }
            }
        },
        {
            H3("What they get", true)
            Box(Modifier.padding(top = sdp(8f))) {
                MSeg(
                    listOf("pct" to "A percentage off", "amt" to "Dollars off"), st.codeKind,
                    { st.codeKind = it }
                )
            }
            Row(
                Modifier.padding(top = sdp(8f)), horizontalArrangement = Arrangement.spacedBy(sdp(18f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MField(
                    "0", st.codeValue, { st.codeValue = it }, Modifier.width(sdp(170f)),
                    numeric = true,
                    sub = if (st.codeKind == "pct") "%" else "$",
                    mono = true
                )
                T(
                    if (n > 0) "$off, each time the code is used." else "Type the number.",
                    Look.inter(12.5f), Look.ink3
                )
            }
            H3("The code")
            MField(
                "For example: SPRING10", st.codeText, { st.codeText = it },
                Modifier.fillMaxWidth().padding(top = sdp(4f)),
                caps = true
            )
            MHint("Letters and numbers. This is what customers type.")
            H3("Limits")
            Box(Modifier.padding(top = sdp(8f))) {
                MTick("Only for customers who haven't paid before", st.codeNewOnly) {
                    st.codeNewOnly = !st.codeNewOnly
                }
            }
            MLab("Runs until")
            MSeg(
                listOf("month" to "End of this month", "three" to "In 3 months", "never" to "No end"),
                st.codeEnds, { st.codeEnds = it })
        }
    ) {
        NewCodePreview(biz, eg, shows, cut, code)
    }
}
