package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import au.ixterio.vantage.pages.StripePage.Page
import au.ixterio.vantage.pages.StripePage.Pay

private enum class PayGroup(val label: String) {
    AUTHORISED("Authorised"), PENDING("Pending"), DUE("Due"), SETTLED("Settled"), DECLINED("Declined")
}

private enum class Grain(val unit: String) { DAY("day"), WEEK("week"), MONTH("month") }

/**
 * Sort rank per status, lowest first; statuses missing from the map have no rank.
 */
private val PAY_ORDER = mapOf(
    "paid" to 0, "part" to 1, "opening" to 2, "refunded" to 3, "due" to 4, "expired" to 5, "failed" to 6,
)

/**
 * Widths must stay in step with the Triples in PayHead, in the same order: eight columns, with the
 * "For" column's width left null.
 */
private val PAY_COLS = listOf(152f, 116f, null, 211f, 165f, 112f, 130f, 22f)

private val GRAINS = listOf(
    Tabs(key = Grain.DAY, label = "Day"),
    Tabs(key = Grain.WEEK, label = "Week"),
    Tabs(key = Grain.MONTH, label = "Month"),
)

/**
 * Any status without its own branch, "due" included, falls to else and reads "<client> unpaid".
 */
private fun payWord(x: Pay, p: Page): Pair<String, MKind> = when (x.status) {
    "paid" -> if (x.status == "paid" && x.dispatched != null) "Sent" to MKind.TEAL else "Paid" to MKind.GREEN
    "part" -> "Part paid" to MKind.TEAL
    "failed" -> "Declined · " + p.client to MKind.RED
    "refunded" -> "Refunded" to MKind.NEUTRAL
    "expired" -> "Expired" to MKind.AMBER
    "opening" -> "No deposit" to MKind.PURPLE
    else -> p.client + " unpaid" to MKind.AMBER
}

@Composable
private fun PayHead(st: PS) = Head(
    listOf(
        Triple("Date", 152f, false), Triple("Reference", 116f, false), Triple("For", null, false),
        Triple(st.clientWord, 211f, false), Triple("Source", 165f, false), Triple("Amount", 112f, true),
        Triple("Status", 130f, false), Triple("", 22f, false),
    ),
)

private fun payMenu(st: PS, x: Pay): MutableList<MItem> {
    val m = mutableListOf<MItem>(
        MItem("Open", onRun = { st.go(Screen.Detail(x.id)) }),
    )
    val inDs = x.src == "stripe"
    // Refund is offered only for "paid" or "part" payments whose source grants the "refund"
    // action.
    if ((x.status == "paid" || x.status == "part") && st.can(x.src, "refund")) m.add(
        MItem(
            "Refund", "arrow.uturn.backward", onRun = {
                st.go(Screen.Detail(x.id)); st.open(Panel.Refund(x.id), x)
            },
        ),
    )
    if (x.status != "failed" && inDs) m.add(
        MItem(
            "View receipt", "doc.plaintext",
            onRun = { st.go(Screen.Receipt(x.id)) },
        ),
    )
    // Binding email to e lets the closure send to a non-null value.
    x.email.let { e ->
        if (x.status != "failed" && inDs && e != null) m.add(
            MItem(
                "Send receipt", "paperplane", onRun = {
                    st.run(
                        "receipt", mapOf(
                            "charge" to x.id, "email" to e,
                        ),
                    ) { "Receipt sent again to $e." }
                },
            ),
        )
    }
    if (inDs) m.add(
        MItem(
            "Open in Stripe", "arrow.up.right.square",
            onRun = { st.browse("https://dashboard.stripe.com/payments/" + (x.intent ?: x.id)) },
        ),
    ) else m.add(
        MItem(
            "Open in " + outsideName(x.src), "arrow.up.right.square",
            onRun = { st.browse(outsideUrl(x.src)) },
        ),
    )
    return m
}

@Composable
private fun PayRow(st: PS, x: Pay, p: Page) {
    val (label, kind) = payWord(x, p)
    // Failed and refunded amounts are drawn with the off flag.
    val off = x.status == "failed" || x.status == "refunded"
    val menu = payMenu(st, x)
    MRow(
        PAY_COLS, onOpen = remember(st, x) { { st.go(Screen.Detail(x.id)) } }, actions = menu,
    ) {
        MCol(false) {
            // Payments from today show their time, and older ones their day.
            val tod = daysAgo(x.at) == 0
            MDim(if (tod) "Today " + PW.time(x.at) else PW.day(x.at))
        }
        MCol(false) { MBold(x.ref ?: "–") }
        MCol(false) { MDim(x.what ?: "") }
        MCol(false) { Who(x.who ?: x.email) }
        MCol(false) { Src(via(x), kind = x.src) }
        MCol(true) { MAmt(PW.money(x.amount), off) }
        MCol(false) { MSt(label, kind) }
        MCol(false) { RowMenu(menu) }
    }
}
