/*
 * Holds the money-sending model: transfer, client, payee, account and schedule types, with sample
 * clients and transfers. transfers() gets the transfer list from the connectors endpoint or the
 * sample data and turns every failure into null. DayPick is a date chooser that works with these
 * types. It shows quick-offset chips counted from MoneySend.today() and a Monday-first month
 * calendar that blocks days before min. Its open flag and shown month are local state, and pick is
 * called for each chosen date. A few one-line setters at the end write single values into
 * MutableState holders.
 */
package au.ixterio.vantage.pages

// Other versions of members of MoneySend: the built ones stand in MoneySend.kt.
object MoneySend {

    val transferKinds: Set<String>

    val SYD: ZoneId

    /**
     * When `true`, the screen is served [Sample] data instead of calling Connectors.
     */
    val sample: Boolean = false

    /**
     * One stage in a transfer's timeline.
     *
     * @param label the wording the screen shows for this stage.
     * @param done whether the bank confirmed this stage.
     * @param at the ISO-8601 moment it happened, if the ledger gave one.
     */
    class Stage(val label: String, val done: Boolean, val at: String? = null)

    /**
     * Where the remittance email for a transfer stands.
     */
    enum class RemitState { NONE, WAITING, SENT, NOT_SENT }

    /**
     * One transfer, as Connectors reports it. Money amounts are dollar strings.
     *
     * @property id the connector's own id for this transfer.
     * @property transactionID the bank's own reference.
     * @property paidOn the creation instant, ISO-8601.
     * @property settledOn the settlement instant, ISO-8601, once there is one.
     * @property status the bank's status word for this transfer.
     * @property reference what the sender typed as the transfer's reason.
     * @property client the name the remittance went to.
     * @property clientEmail the address the remittance went to.
     */
    class Transfer(
        val id: String,
        val to: String,
        val payId: String,
        val amount: String,
        val paidOn: String?,
        val settledOn: String?,
        val settledAt: String? = null,
        val reference: String?,
        val bsb: String?,
        val account: String?,
        val status: String,
        val transactionID: String?,
        val lodgementReference: String? = null,
        val processedDate: String? = null,
        val fee: String? = null,
        val balanceAfter: String? = null,
        val remit: RemitState = RemitState.NONE,
        val client: String? = null,
        val clientEmail: String? = null,
        val timeline: List<Stage> = emptyList(),
    )


    /**
     * One saved contact.
     *
     * @property id the connector's id for this client.
     * @property email where the remittance goes.
     */
    class Client(
        val id: String,
        val first: String?,
        val company: String?,
        val email: String?,
        val phone: String?,
    ) {
        /** What the screen calls this client: the company if there is one, else the person. */
        val display: String get() = company?.ifBlank { null } ?: first.orEmpty()
    }

    /**
     * The organisation's transfers.
     */
    suspend fun transfers(): List<Transfer>? {
        // In sample mode nothing goes over the network; the call suspends for 140 ms, then returns
        // the sample transfer list.
        if (sample) {
            delay(140)
            return Sample.transfers
        }
        return try {
            // call gives a status and body pair, or null when there is no response to read, and
            // null ends the load with null.
            val r = call("GET", "connectors/transfers") ?: return null
            // A body that isn't JSON gives null before the status is checked. A 501 gives null,
            // the same as any other non-200.
            val o = json(r.second) ?: return null
            if (r.first == 501) return null
            if (r.first != 200) return null
            // Every entry of the "transfers" array goes through transfer(). An exception while
            // mapping any one entry is caught below, so the whole list becomes null rather than
            // partial.
            list(o, "transfers").map { transfer(it) }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of returning null.
            // This catch must stay ahead of the Exception catch, which would otherwise swallow it.
            throw ce
        } catch (_: Exception) {
            // Any other failure, such as a parse or network error, gives null, the same as a
            // refused status, so callers see one "no data" result.
            null
        }
    }

    /** The zone every timestamp is shown in. */
    private val SYD: ZoneId = ZoneId.of("Australia/Sydney")

    /**
     * Needs exactly one @, no whitespace, and at least one dot after the @.
     */
    private val emailShape = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

        /**
         * display picks the company when it is not blank: c1 shows "Carter & Co" even though it
         * has a first name, and c2, with no first name, shows its company.
         */
        val clients = listOf(
            Client("c1", "Sam Carter", "Carter & Co", "sam@carter.example", null),
            Client("c2", null, "Northside Electrical", "accounts@northside.example", null),
        )

        /**
         * The sample transfers cover four cases. The first is completed with its remittance sent
         * and no timeline. The second is outgoing with its last two stages not done. The third is
         * completed with all stages done, and the fourth is cancelled with a null settledOn and a
         * "Gave up" stage. Amounts are dollar strings, some with thousands commas.
         */
        val transfers = listOf(
            Transfer(
                id = "TT4761830876", to = "Hillside Farm Supply Pty Ltd", payId = "orders@hillside.example",
                amount = "345.80", paidOn = "2026-07-20T09:59:00Z", settledOn = "2026-07-20T08:59:00Z",
                reference = "plc", bsb = null, account = null, status = "Completed", transactionID = "RX7QMWNFGEN",
                remit = RemitState.SENT, client = "Hillside Farm", clientEmail = "orders@hillside.example",
            ),
            Transfer(
                id = "ZX182611H", to = "Jordan Lee", payId = "jordan@lee.example",
                amount = "1,286.00", paidOn = "2026-07-21T08:59:00Z", settledOn = "2026-07-21T09:04:00Z",
                reference = "Invoice 0042", bsb = null, account = null, status = "Outgoing", transactionID = "MO1B996QQT",
                remit = RemitState.WAITING, client = "Jordan Lee", clientEmail = "jordan@lee.example",
                processedDate = "22 Jul 2026", fee = "0.00",
                timeline = listOf(
                    Stage("Processed", true, "2026-07-21T08:59:00Z"),
                    Stage("Queued", true, "2026-07-21T08:59:00Z"),
                    Stage("Accepted", true, "2026-07-21T09:01:00Z"),
                    Stage("On the way", false),
                    Stage("Arrived", false),
                ),
            ),
            Transfer(
                id = "TT4761810604", to = "Example Digital Pty Ltd", payId = "accounts@digital.example",
                amount = "1,299.00", paidOn = "2026-07-19T08:54:00Z", settledOn = "2026-07-19T09:54:00Z",
                reference = "Monthly fee", bsb = null, account = null, status = "Completed",
                transactionID = "MPST4CFM4M27C0L", remit = RemitState.NONE,
                processedDate = "19 Jul 2026", fee = "0.00",
                timeline = listOf(
                    Stage("Processed", true, "2026-07-19T08:54:00Z"),
                    Stage("Queued", true, "2026-07-19T08:54:00Z"),
                    Stage("Accepted", true, "2026-07-19T09:11:00Z"),
                    Stage("On the way", true, "2026-07-19T09:54:00Z"),
                    Stage("Arrived", true, "2026-07-19T09:54:00Z"),
                ),
            ),
            Transfer(
                // A transfer that was cancelled before it settled.
                id = "TT3312015513", to = "Hillside Farm Supply Pty Ltd", payId = "orders@hillside.example",
                amount = "346.80", paidOn = "2026-07-22T00:57:00Z", settledOn = null,
                reference = "PLC", bsb = null, account = null, status = "Canceled", transactionID = "C041896C91AW900",
                remit = RemitState.WAITING, client = "Hillside Farm", clientEmail = "orders@hillside.example",
                timeline = listOf(
                    Stage("Processed", true, "2026-07-22T00:57:00Z"),
                    Stage("Queued", true, "2026-07-22T00:57:00Z"),
                    Stage("Gave up", true, "2026-07-22T02:31:00Z"),
                ),
            ),
        )

    /**
     * balance is a Double, while transfer amounts are dollar strings.
     */
    class Own(val id: String, val name: String, val currency: String, val balance: Double)
    /**
     * As a data class, Payee equality compares every field, including the whole ways list and
     * email.
     */
    data class Payee(
        val id: String,
        val name: String,
        val business: Boolean,
        val ways: List<Way>,
        /** Where a booked payment's remittance should be emailed, or null when there is no known address. */
        val email: String? = null,
    )
    /**
     * One route for paying a payee: kind is the rail word, with a display label and the detail
     * shown beside it.
     */
    data class Way(val kind: String, val label: String, val detail: String)
    /**
     * Groups the user's own accounts, the saved payees and the waiting entries, which are plain
     * strings.
     */
    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)

    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)

    /**
     * How often a scheduled pay repeats (`every`), until when (`until`) and
     * how many payments in all (`count`). Any of them may be missing.
     */
    class Every(val every: String?, val until: String? = null, val count: Int? = null)

    // What one of the user's own accounts can send from, and how much it holds.
    class Own(val id: String, val name: String, val currency: String, val balance: Double)

    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)

    class Own(val id: String, val name: String, val currency: String, val balance: Double)
    class PayID(val type: String?, val value: String?)
    /**
     * Both the state word and its moment may be null.
     */
    class PayState(val state: String?, val at: String?)

    class Every(val every: String?, val until: String? = null, val count: Int? = null)

    // A PayID as {type, value} — the rail key for PayID payees.
    class PayID(val type: String?, val value: String?)

    // How often a standing order repeats. `count` = total payments;
    // `until` = a last-pay date. Both null means open-ended.
    class Every(
        val every: String?,
        val until: String? = null,
        val count: Int? = null,
    )

    /**
     * Pairs the payee list with leftover entries.
     */
    class Shelf(val payees: List<Payee>, val leftovers: List<Leftover>)

    /**
     * Both parts may be null; a way's PayID is only parsed when its value is present.
     */
    class PayID(val type: String?, val value: String?)
}

/** Custom date picker (themed) — chips + a month calendar, fires pick on select. */
@Composable
private fun DayPick(
    day: LocalDate,
    min: LocalDate,
    quick: List<Pair<String, Long>>,
    modifier: Modifier = Modifier,
    pick: (LocalDate) -> Unit,
) {
    // Calendar starts closed; the "Custom…" chip toggles it.
    val open = remember { mutableStateOf(false) }
    // Keyed on day, so the shown month snaps back to the selected day's month whenever the
    // selection changes; otherwise navigation persists across recompositions.
    val m = remember(day) { mutableStateOf(YearMonth.from(day)) }
    // Chip highlights and the Custom test both measure offsets from this day, read again on each
    // composition.
    val today = MoneySend.today()
    // True when the selected day matches none of the quick offsets.
    val picked = quick.none { day == today.plusDays(it.second) }

    // The chip row stacks above the calendar panel, and both align to the start.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // FlowRow wraps chips onto further lines when they run out of width, with the same 6-unit
        // gap across and down.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
            verticalArrangement = Arrangement.spacedBy(sdp(6f)),
        ) {
            // Each pair is a label and a day offset from today; a pair with offset 7 picks the
            // date a week after today.
            quick.forEach { (label, offset) ->
                val d = today.plusDays(offset)
                // A chip is highlighted when its offset from today lands on the selected day.
                val on = d == day
                // Pressing a quick chip reports its date and also closes the calendar if it was
                // open.
                MsButton(label, if (on) MsVariant.Primary else MsVariant.Ghost,
                    onClick = { pick(d); open.value = false },
                    shape = RoundedCornerShape(sdp(8f)))
            }
            // Custom only opens or closes the calendar; a date is picked from the grid.
            MsButton("Custom…",
                if (picked) MsVariant.Primary else MsVariant.Ghost,
                onClick = { open.value = !open.value },
                shape = RoundedCornerShape(sdp(8f)))
        }
        // The calendar is only composed while open is true, so the month shown in m is kept, but
        // the grid is not drawn while closed.
        if (open.value) {
            // The panel has a fixed 280-unit width, so the seven weighted columns each get about a
            // seventh of it less padding.
            Column(
                Modifier.padding(top = sdp(6f)).width(sdp(280f))
                    .background(Look.plate, RoundedCornerShape(sdp(12f))).padding(sdp(10f)),
                verticalArrangement = Arrangement.spacedBy(sdp(4f)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Month nav
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Going back stops at min's month; going forward has no limit.
                    val canBack = m.value.isAfter(YearMonth.from(min))
                    // At min's month the back arrow is dimmed to 0.3 alpha and press is disabled,
                    // so m never moves earlier than min's month.
                    Box(Modifier.size(sdp(28f)).alpha(if (canBack) 1f else 0.3f)
                        .press(enabled = canBack, onClick = { m.value = m.value.minusMonths(1) }),
                        contentAlignment = Alignment.Center) {
                        SF("chevron.left", 12f * s, Look.ink2)
                    }
                    // Fixed to Locale.US, so the month name does not follow the device language.
                    T(m.value.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)),
                        Look.inter(13.5f, W.Semibold), Look.ink, Modifier.weight(1f), textAlign = TextAlign.Center)
                    // The forward arrow is never disabled, so any later month can be reached.
                    Box(Modifier.size(sdp(28f)).press(onClick = { m.value = m.value.plusMonths(1) }),
                        contentAlignment = Alignment.Center) {
                        SF("chevron.right", 12f * s, Look.ink2)
                    }
                }
                // Day-of-week header
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Monday-first to match lead above.
                    listOf("M", "T", "W", "T", "F", "S", "S").forEach {
                        // Each header letter has weight 1, like the day cells below, so the
                        // letters sit over their columns.
                        T(it, Look.inter(11.5f, W.Semibold), Look.ink3, Modifier.weight(1f),
                            textAlign = TextAlign.Center)
                    }
                }
                // Day grid (Mon-first)
                val first = m.value.atDay(1)
                // dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so lead is 0 to 6 blank cells; a
                // month starting on Wednesday gets 2.
                val lead = (first.dayOfWeek.value - 1) // Mon = 0
                // lengthOfMonth follows the calendar, so February gives 28 or 29 dates.
                val days = (1..m.value.lengthOfMonth()).map { m.value.atDay(it) }
                // Leading nulls shift day 1 under its weekday column; a 31-day month starting
                // Sunday needs 6 + 31 = 37 cells, or 6 rows.
                val cells: List<LocalDate?> = List(lead) { null } + days
                // chunked(7) cuts the leading blanks plus days into rows of seven; every row is
                // full except possibly the last.
                cells.chunked(7).forEach { week ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        // The loop always runs seven times, whatever the row's length, which is
                        // what pads a short last week.
                        for (i in 0 until 7) {
                            // chunked leaves the last week short, so getOrNull pads its trailing
                            // columns with blank cells.
                            val d = week.getOrNull(i)
                            // Blank cells and days before min cannot be pressed; min itself stays
                            // selectable.
                            val enabled = d != null && !d.isBefore(min)
                            // Only highlights when the selected day falls in the month on screen.
                            val isSel = d == day
                            // The click handler checks d again because it captures the nullable
                            // cell. Choosing a day both reports it and closes the calendar.
                            Box(
                                Modifier.weight(1f).height(sdp(30f)).padding(sdp(1f))
                                    .background(if (isSel) Look.accent else Color.Transparent, RoundedCornerShape(sdp(8f)))
                                    .press(enabled = enabled, onClick = { if (d != null) { pick(d); open.value = false } }),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Blank cells still take their weighted box so the seven columns
                                // stay aligned.
                                if (d != null) T(
                                    d.dayOfMonth.toString(),
                                    Look.inter(12.5f, if (isSel) W.Bold else W.Regular),
                                    when { isSel -> Look.onAccent; enabled -> Look.ink; else -> Look.ink3.copy(alpha = 0.5f) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Second copies of setters that MoneySend.kt holds, from SendMoney.kt.
private fun setSentWhen(s: MutableState<String>, v: String) { s.value = v }
/**
 * Each setter only replaces the holder's value; readers of that MutableState are recomposed with
 * the new value.
 */
private fun setClock(s: MutableState<RingClock?>, v: RingClock?) { s.value = v }
private fun setAdding(s: MutableState<String>, v: String) { s.value = v }
private fun setAddAfterNo(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun setSchedules(s: MutableState<List<MoneySend.Schedule>>, v: List<MoneySend.Schedule>) { s.value = v }
