/*
 * Holds the Compose state for the cards pages of one business, and the actions that change it:
 * which screen, tab and panel are open, the new-card form, the edit panel, revealed card details
 * and per-card messages. Actions launch on the given scope and call the cards client. On success
 * most of them clear busy, bump round and leave a message in said or a toast through flash. The
 * edit panel is filled by startEdit, checked by limitsWhy, datesOK and edOK, and diffed against
 * the loaded controls by wanted. saveEdit uses reverse to keep an entry in undo that undoSave can
 * send back until the screen changes.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.WindowsHello
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fields declared with mutableStateOf or the state map and list types are read by Compose, so
 * writes from coroutines launched in scope show on the next recomposition. Plain fields such as
 * hooked, pendingOpen, hider, newKey and the job handles are not observed.
 */
internal class CS(val b: Business, val scope: CoroutineScope) {
    /**
     * allCards and allHolders read the page only while this is a Load.Got. At any other time they
     * give empty lists.
     */
    var got by mutableStateOf<AirwallexCards.Load?>(null)
    /**
     * Incremented after each successful save, undo and action, and after a failed reveal.
     * freezeAll increments it after every run, whether or not a freeze failed. It is never reset
     * here.
     */
    var round by mutableStateOf(0)
    var hooked = false

    /**
     * Holds a tab key as a string. take also sets it to "holders" or "tx".
     */
    var tab by mutableStateOf("cards")
    var screen by mutableStateOf<CScreen?>(null)
    var q by mutableStateOf("")
    var filter by mutableStateOf("open")
    var panel by mutableStateOf<CPanel?>(null)

    /**
     * Set by flash. flash clears it 4.5 seconds later, and only if no newer text has replaced it
     * by then.
     */
    var toast by mutableStateOf<String?>(null)
    /**
     * Set before a send and cleared when the answer comes. run, saveEdit, undoSave and freezeAll
     * return at once while it is set, so at most one of them is in flight at a time.
     */
    var busy by mutableStateOf(false)

    /** The last problem shown to the user. Cleared when the screen changes. */
    var problem by mutableStateOf<String?>(null)

    /** What was last done to each card, by card id. */
    val said = mutableStateMapOf<String, String>()

    /** Warnings to show on a card, by card id. */
    val warning = mutableStateMapOf<String, String>()

    /** Spending per card, by card id. */
    val spend = mutableStateMapOf<String, List<AirwallexCards.Spend>>()

    /** The card just made, to open next. */
    var pendingOpen: String? = null

    /** The revealed card details. Gone when they time out or the screen changes. */
    var shown by mutableStateOf<AirwallexCards.Details?>(null)
    /**
     * The card id the shown details belong to. It is set together with shown and cleared by hide.
     */
    var shownFor by mutableStateOf<String?>(null)
    /**
     * Seconds left before revealed details are hidden. reveal resets it to 60 and counts it down
     * once a second.
     */
    var left by mutableStateOf(60)
    /**
     * True from the moment reveal starts until the prompt is refused, or until the details answer
     * and the focus wait are done. reveal ignores presses while it is set.
     */
    var asking by mutableStateOf(false)

    /** True when we stand in for Windows Hello in a sample build. */
    var standIn by mutableStateOf(false)
    /**
     * The reveal coroutine. hide cancels it, which stops both a pending answer and the countdown.
     */
    var hider: Job? = null
    /**
     * The key passed to copySecret, kept for 1.6 seconds unless another copy replaces it first.
     */
    var copied by mutableStateOf<String?>(null)

    /** The edit panel's fields. */
    var nameText by mutableStateOf("")

    /** The card's purpose, or null to leave it. */
    var purposeText by mutableStateOf<String?>(null)
    /**
     * Simple cap form, used by capChange and capSame. perText left blank means no per-charge
     * amount is sent.
     */
    var capText by mutableStateOf("")
    var perText by mutableStateOf("")
    var interval by mutableStateOf("MONTHLY")

    /**
     * startClose resets this to empty each time the close panel opens.
     */
    var closeWord by mutableStateOf("")

    // Controls, as they stand. Loaded when the edit panel opens, so that a
    // save sends only what changed.
    var edLoaded by mutableStateOf<AirwallexCards.Controls?>(null)
    /**
     * Set when reading controls fails. startEdit and startNew clear it.
     */
    var edFailed by mutableStateOf(false)
    /**
     * One row per period limit, never the per-transaction one. limitsWhy needs at least one row,
     * every amount above zero, and no interval used twice.
     */
    val edLimits = mutableStateListOf<EditLim>()
    /**
     * The per-transaction amount as text. A blank value means no such limit.
     */
    var edPer by mutableStateOf("")
    var edFromOn by mutableStateOf(false)
    var edFrom by mutableStateOf(LocalDate.now())
    var edToOn by mutableStateOf(false)
    var edTo by mutableStateOf(LocalDate.now())
    var edMerchants by mutableStateOf<List<AirwallexCards.Brand>>(emptyList())
    var edCats by mutableStateOf<Set<String>>(emptySet())
    var edTypes by mutableStateOf(AirwallexCards.Types())
    var merchantQ by mutableStateOf("")
    /**
     * The code here only ever assigns lists to this, and it is emptied whenever the query is too
     * short or a lookup fails.
     */
    var merchantHits by mutableStateOf<List<AirwallexCards.Brand>?>(emptyList())
    /**
     * The trimmed query the current hits answer. It is empty when hits were cleared because the
     * text was too short.
     */
    var merchantFor by mutableStateOf("")
    /**
     * search cancels this before starting a new lookup, so a slow answer for older text can't
     * overwrite a newer one.
     */
    var merchantJob: Job? = null
    /**
     * startEdit and startNew cancel this, so a controls read for a card opened before can't fill
     * the panel of the next one.
     */
    var edJob: Job? = null
    /**
     * startEdit and startNew reset this to null.
     */
    var datePick by mutableStateOf<String?>(null)

    /** The currency the limits are written in. Usually the card's own. */
    var edCur by mutableStateOf("AUD")

    /** Who else on the book may use this card, by id. */
    var edContacts by mutableStateOf<Set<String>>(emptySet())

    /** A temporary limit: the amount and the last day it holds. */
    var tempAmount by mutableStateOf("")
    /**
     * startEdit sets this to a week ahead. tempOK requires the end of this day to fall between two
     * minutes and one year from now.
     */
    var tempDay by mutableStateOf(LocalDate.now())

    /** How to undo the save just made on a card, kept until they leave it. */
    val undo = mutableStateMapOf<String, Undo>()

    /** Controls per card, by card id. */
    val ctl = mutableStateMapOf<String, AirwallexCards.Controls>()

    // The new card form.
    var newName by mutableStateOf("")
    var newCap by mutableStateOf("")
    var newCur by mutableStateOf("AUD")
    var newEvery by mutableStateOf("MONTHLY")
    var newSingle by mutableStateOf(false)
    var newHolder by mutableStateOf<String?>(null)
    /**
     * Sent as "key" with each newcard request. A failed send does not renew it, so a retry carries
     * the same key. Only startNew and a successful makeCard make a fresh one.
     */
    var newKey: String = UUID.randomUUID().toString()
    /**
     * The book kind that makeCard sends to. fuller compares it with one fixed kind.
     */
    var newSrc by mutableStateOf("airwallex")
    var newEmployee by mutableStateOf(false)
    var newPhysical by mutableStateOf(false)
    var newPurpose by mutableStateOf<String?>(null)
    var newAdv by mutableStateOf(false)

    /**
     * "this" by default. take may set it to "last".
     */
    var period by mutableStateOf("this")
    var viewCur by mutableStateOf<String?>(null)
    val rates = mutableStateMapOf<String, Double>()
    /**
     * Starts empty. Nothing here adds to it.
     */
    var rateMissing by mutableStateOf<Set<String>>(emptySet())

    /**
     * Taken from the last loaded page. srcOf, open and run look cards up here, so a card missing
     * from the page has no book.
     */
    val allCards get() = (got as? AirwallexCards.Load.Got)?.page?.cards ?: emptyList()
    val allHolders get() = (got as? AirwallexCards.Load.Got)?.page?.holders ?: emptyList()

    /** Which book a card sits in. */
    fun srcOf(card: String?): String? =
        allCards.firstOrNull { it.id == card }?.src

    /**
     * Clears problem first. When going to a card, the client is pointed at that card's book; when
     * going back to the list, at the filtered book, if any. Moving to a screen that is not equal
     * to the current one hides revealed details, drops every undo entry and closes the panel.
     * Reopening the same screen keeps all three.
     */
    fun open(to: CScreen?) {
        problem = null
        // Point the client at the right book before the page reads it.
        when (to) {
            is CScreen.Card -> srcOf(to.id)?.let(AirwallexCards::use)
            // With no filter, only is null, so the client stays on whatever book it last used.
            null -> only?.let(AirwallexCards::use)
            else -> {}
        }
        if (to != screen) {
            hide()
            undo.clear()
            panel = null
        }
        screen = to
    }

    /**
     * Each call launches its own timer. The equality check means an older timer never clears a
     * newer toast.
     */
    fun flash(t: String) {
        toast = t
        scope.launch {
            delay(4500)
            if (toast == t) toast = null
        }
    }

    /** The book the list is showing, or null for all of them. */
    var only by mutableStateOf<String?>(null)

    /** Show one book's cards, or everyone's. */
    fun filterTo(k: String?) {
        // Picking the book already shown keeps the search text. A new choice clears the text, and
        // a non-null book also becomes the client's current one.
        if (only == k) return
        only = k
        q = ""
        k?.let(AirwallexCards::use)
    }

    /**
     * Resets the whole new-card form and every edit field that makeCard reads, so nothing from an
     * earlier edit carries over, then opens the New screen.
     */
    fun startNew(all: AirwallexCards.Page) {
        val makes = makers(all)
        val kinds = makes.map { it.kind }
        // The book the filter points at, if it can make cards.
        val had = listOfNotNull(only, all.default).firstOrNull { it in kinds }
        // With no maker on the page, this falls back to the client's own kind.
        newSrc = had ?: kinds.firstOrNull() ?: AirwallexCards.kind
        AirwallexCards.use(newSrc)
        val p = AirwallexCards.only(all, newSrc)

        // Defaults: a monthly budget, in AUD unless the book already runs in
        // USD, until told otherwise.
        newName = ""
        newCap = ""
        // USD only when the book's first balance is in USD. A missing balance or any other
        // currency gives AUD.
        newCur = p.balances.firstOrNull()?.currency.let { if (it == "USD") "USD" else "AUD" }
        newEvery = "MONTHLY"
        newSingle = false
        val hs = p.holders
        // A sole holder is chosen at once. With none or several, newHolder is left null until the
        // user picks one.
        newHolder = if (hs.size == 1) hs.first().id else null
        newEmployee = false
        newPhysical = false
        newPurpose = null
        newAdv = false
        edJob?.cancel()
        edLoaded = null
        edFailed = false
        // The single blank row makes limitsWhy report the zero-amount message until an amount is
        // typed.
        edLimits.clear(); edLimits.add(EditLim("", "MONTHLY"))
        edPer = ""
        edCur = newCur
        edContacts = emptySet()
        edFromOn = false; edFrom = LocalDate.now()
        // The end date defaults to a month ahead but starts switched off, so newControls leaves it
        // out.
        edToOn = false; edTo = LocalDate.now().plusMonths(1)
        datePick = null
        // These defaults are what newControls compares against: cash off, international and online
        // on.
        edMerchants = emptyList(); edCats = emptySet(); edTypes = AirwallexCards.Types(false, true, true, true)
        merchantJob?.cancel(); merchantQ = ""; merchantHits = emptyList(); merchantFor = ""
        // A fresh key for each new card.
        newKey = UUID.randomUUID().toString()
        // Called last because open clears problem and, when the screen changes, closes the panel
        // and drops the undo entries.
        open(CScreen.New)
    }

    /** Switch the new card to another book. */
    fun makeWith(k: String, all: AirwallexCards.Page) {
        // Selecting the same book again keeps the contacts and holder already chosen.
        if (newSrc == k) return
        newSrc = k
        AirwallexCards.use(k)
        // The contact ids were chosen from the previous book's holders, so they are dropped.
        edContacts = emptySet()
        val hs = AirwallexCards.only(all, k).holders
        newHolder = if (hs.size == 1) hs.first().id else null
    }

    /** The books on the page that can make a card. */
    fun makers(all: AirwallexCards.Page): List<AirwallexCards.Src> =
        all.sources.filter { it.ok && "newcard" in it.can }

    /**
     * False when no page is loaded or the card's book is not listed on it. Otherwise it is true
     * only if that book's can list holds what.
     */
    fun canDo(what: String, c: AirwallexCards.Card): Boolean =
        (got as? AirwallexCards.Load.Got)?.page?.sources.orEmpty()
            .firstOrNull { it.kind == c.src }?.can?.contains(what) == true

    /** Why this set of limits can't be saved, or empty if it can. */
    val limitsWhy: String
        get() = when {
            // Rules are checked in order and only the first failure is reported. For example, rows
            // ("100", MONTHLY) and ("50", MONTHLY) pass the amount rule and fail the
            // one-per-period rule.
            edLimits.isEmpty() -> "A card keeps at least one spend limit."

            // A row whose CW.typed result is null counts as 0.0 and fails here.
            edLimits.any { (CW.typed(it.amount) ?: 0.0) <= 0.0 } ->
                "Every limit needs an amount above zero."

            edLimits.map { it.interval }.toSet().size != edLimits.size ->
                "Only one limit for each period."

            // A blank per-transaction field is allowed. Text that is present but reads as null or
            // as zero or less fails.
            edPer.isNotBlank() && (CW.typed(edPer) ?: 0.0) <= 0.0 ->
                "The transaction limit needs an amount above zero, or leave it empty."

            (edMax != null) &&
                (CW.typed(edPer) ?: 0.0) > edMax!! ->
                "The transaction limit can't be above " +
                    CW.money(edMax!!, edCur, edMax == kotlin.math.round(edMax!!)) +
                    "."

            else -> ""
        }

    /** Which controls this book can edit; an older fixed set until they're loaded. */
    val edParts: List<String> get() =
        edLoaded?.parts ?: listOf(
            "limits", "manyLimits", "perCharge", "dates", "merchants",
            "categories", "types"
        )

    /**
     * Before controls load, this answers from the fixed list in edParts. That list has no
     * "currency" or "contacts", so those parts count as off.
     */
    fun part(p: String) = p in edParts

    /**
     * The limits rule is skipped when the book doesn't edit limits or the card has a temporary
     * limit. The dates rule is skipped when dates aren't editable.
     */
    fun edOK(c: AirwallexCards.Card) =
        (!part("limits") || c.temp != null || limitsOK) && (!part("dates") || datesOK)

    /** The highest per-transaction limit, when it's in the currency being edited. */
    val edMax: Double?
        get() {
            // Null until controls are loaded, and null when the loaded maximum is missing or zero
            // or below.
            val l = edLoaded ?: return null
            val m = l.maxPerCharge ?: return null
            if (m <= 0) return null
            // Only for the currency it was read in.
            val cur = edCur
            // If the loaded controls carry no currency, edCur is compared with itself and the
            // maximum always applies. For example, with loaded currency AUD and edCur switched to
            // USD, edMax is null and limitsWhy skips the cap check.
            val card = l.currency ?: edCur
            if (cur != card) return null
            return m
        }

    /** The currencies the limits can be written in, the current one first if it isn't listed. */
    val edCurs: List<String>
        get() {
            // Empty unless the book edits currency and the loaded controls list currencies. For
            // example, a list of [AUD, USD] with edCur EUR gives [EUR, AUD, USD].
            if (!part("currency")) return emptyList()
            val have = edLoaded?.currencies
            if (have.isNullOrEmpty()) return emptyList()
            val now = edCur
            return if (now in have) have else listOf(now) + have
        }

    /** True when there is nothing wrong with what's typed into the limits fields. */
    val limitsOK get() = limitsWhy.isEmpty()

    /**
     * Both day helpers use the system zone, so the instants sent depend on the machine's time
     * zone.
     */
    fun dayStart(d: LocalDate): ZonedDateTime = d.atStartOfDay(ZoneId.systemDefault())

    /**
     * Ends at 23:59:59 rather than at the next midnight, so the instant still falls on the chosen
     * local day.
     */
    fun dayEnd(d: LocalDate): ZonedDateTime = d.atTime(23, 59, 59).atZone(ZoneId.systemDefault())

    /** A range that ends before it starts has no meaning. */
    val datesOK get(): Boolean {
        // Fails only when both ends are switched on and the end is not after the start. From and
        // to on the same day pass. A to date one day before from fails, because that day's
        // 23:59:59 comes before from's midnight.
        if (edFromOn && edToOn &&
            !dayEnd(edTo).isAfter(dayStart(edFrom))
        ) return false
        return true
    }

    /**
     * Drops fractions of a second and writes the instant in UTC, in Instant.toString form.
     */
    private fun iso(d: ZonedDateTime): String = d.toInstant().truncatedTo(ChronoUnit.SECONDS).toString()

    /**
     * Amounts go out as JSON numbers here, unlike the cap and templimit maps, which carry them as
     * CW.f2 text.
     */
    private fun limitRow(k: String, a: Double) =
        JsonObject(mapOf("interval" to JsonPrimitive(k), "amount" to JsonPrimitive(a)))

    /** What is sent: only the parts of Controls that differ from what was read. */
    fun wanted(c: AirwallexCards.Card): JsonObject {
        // Returns an empty object when controls haven't loaded or edOK fails. Callers therefore
        // get the same result for an invalid form as for one with nothing changed.
        val was = edLoaded ?: return JsonObject(emptyMap())
        if (!edOK(c)) return JsonObject(emptyMap())
        val out = mutableMapOf<String, JsonElement>()

        // Limits are left alone when the card has a temporary limit, matching edOK, which skips
        // checking limits in that case.
        if (part("limits") && c.temp == null) {
            // Spend limits, only when one has changed.
            val set = mutableListOf<Pair<String, Double>>()
            // When the book edits per-charge, edPer decides whether a per-transaction row is sent.
            // Otherwise the row that was read is carried over, so the limits sent still contain
            // it.
            if (part("perCharge")) {
                val per = CW.typed(edPer)
                if (per != null && per > 0) set += "PER_TRANSACTION" to per
            } else {
                was.limits.orEmpty().firstOrNull { it.interval == "PER_TRANSACTION" }
                    ?.let { set += "PER_TRANSACTION" to it.amount }
            }
            // Rows whose CW.typed result is null are left out, although limitsWhy has already
            // rejected such forms.
            edLimits.forEach { l -> CW.typed(l.amount)?.let { set += l.interval to it } }
            // Compared as text, so amounts that round alike read as unchanged.
            fun key(r: List<Pair<String, Double>>) = r.map { "${it.first}=${CW.f2(it.second)}" }.sorted()
            // Both sides go through the same key function and are sorted, so reordering rows never
            // counts as a change.
            val want = key(set)
            val have = key(was.limits.orEmpty().map { it.interval to it.amount })
            // A currency change counts only when the book edits currency and the loaded currency
            // is known. When it counts, every limit is resent together with the new currency, even
            // if the amounts are unchanged.
            val moved = part("currency") && edCur != (was.currency ?: edCur)
            when {
                moved -> {
                    out["limits"] = JsonArray(set.map { limitRow(it.first, it.second) })
                    out["currency"] = JsonPrimitive(edCur)
                }
                want != have -> out["limits"] = JsonArray(set.map { limitRow(it.first, it.second) })
            }
        }

        // from and to are compared separately, so only the end that changed is sent.
        if (part("dates")) {
            val f = if (edFromOn) dayStart(edFrom) else null
            val t = if (edToOn) dayEnd(edTo) else null
            // Said the way the book gave the dates: as days, or as instants.
            val was0 = CW.instant(was.from)
            // Day-form output is used when the book flags day dates, or when either stored value
            // passes CW.isDay.
            val dateOnly = was.dayDates == true ||
                CW.isDay(was.from) || CW.isDay(was.to)
            fun say(d: ZonedDateTime?) = d?.let {
                if (dateOnly) CW.dayString(it) else iso(it)
            }
            // Compares local calendar days, not instants. A stored instant anywhere within the day
            // chosen again therefore reads as unchanged. One side being null and the other not is
            // always a change.
            fun moved(a: ZonedDateTime?, b: ZonedDateTime?) =
                (a == null) != (b == null) ||
                    (a != null && b != null &&
                        a.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate() !=
                        b.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate())
            // A date that has been switched off is sent as an empty string.
            if (moved(f, was0)) out["from"] = JsonPrimitive(say(f) ?: "")
            if (moved(t, CW.instant(was.to))) out["to"] = JsonPrimitive(say(t) ?: "")
        }

        // Compared as sets of ids, so a different order alone sends nothing. When sent, the list
        // keeps edMerchants' order.
        if (part("merchants") &&
            edMerchants.map { it.id }.toSet() != was.merchants.orEmpty().map { it.id }.toSet()
        ) out["merchants"] = JsonArray(edMerchants.map { JsonPrimitive(it.id) })
        // Categories are sent sorted, so the same choice always serialises the same way.
        if (part("categories") && edCats != was.categories.orEmpty().toSet())
            out["categories"] = JsonArray(edCats.sorted().map { JsonPrimitive(it) })
        // Sends only flags that are non-null in the form and differ from what was read, using a
        // default Types when none was read. The types key is left out when no flag moved.
        if (part("types")) {
            val t = mutableMapOf<String, JsonElement>()
            val had = was.types ?: AirwallexCards.Types()
            edTypes.cash?.let { if (it != had.cash) t["cash"] = JsonPrimitive(it) }
            edTypes.international?.let { if (it != had.international) t["international"] = JsonPrimitive(it) }
            edTypes.online?.let { if (it != had.online) t["online"] = JsonPrimitive(it) }
            edTypes.contactless?.let { if (it != had.contactless) t["contactless"] = JsonPrimitive(it) }
            if (t.isNotEmpty()) out["types"] = JsonObject(t)
        }
        // Contacts are compared as sets and sent sorted.
        if (part("contacts") && edContacts != was.contacts.orEmpty().toSet())
            out["contacts"] = JsonArray(edContacts.sorted().map { JsonPrimitive(it) })
        return JsonObject(out)
    }

    /** What undoes a save: each part the save changed, as it was before. */
    fun reverse(sent: JsonObject, was: AirwallexCards.Controls): JsonObject {
        val back = mutableMapOf<String, JsonElement>()
        if (sent["limits"] != null) {
            val ls = was.limits
            // If the card had no limits when read, nothing is put back for limits. Currency is
            // restored only when the save changed it and the old currency is known.
            if (!ls.isNullOrEmpty()) {
                back["limits"] = JsonArray(ls.map { limitRow(it.interval, it.amount) })
                if (sent["currency"] != null) was.currency?.let { back["currency"] = JsonPrimitive(it) }
            }
        }
        // A date that was missing before goes back as an empty string.
        if (sent["from"] != null) back["from"] = JsonPrimitive(was.from ?: "")
        if (sent["to"] != null) back["to"] = JsonPrimitive(was.to ?: "")
        if (sent["merchants"] != null) back["merchants"] = JsonArray(was.merchants.orEmpty().map { JsonPrimitive(it.id) })
        if (sent["categories"] != null) back["categories"] = JsonArray(was.categories.orEmpty().map { JsonPrimitive(it) })
        (sent["types"] as? JsonObject)?.let {
            val had = was.types ?: AirwallexCards.Types()
            val vals = mapOf("cash" to had.cash, "international" to had.international,
                             "online" to had.online, "contactless" to had.contactless)
            val put = mutableMapOf<String, JsonElement>()
            // Only the type keys the save sent are restored, and a key whose old value was null is
            // skipped.
            it.keys.forEach { k -> vals[k]?.let { v -> put[k] = JsonPrimitive(v) } }
            if (put.isNotEmpty()) back["types"] = JsonObject(put)
        }
        if (sent["contacts"] != null) back["contacts"] = JsonArray(was.contacts.orEmpty().map { JsonPrimitive(it) })
        return JsonObject(back)
    }

    /** The first limit as read that isn't per transaction; a temporary limit has to go above it. */
    val tempFloor: Double? get() =
        edLoaded?.limits?.firstOrNull { it.interval != "PER_TRANSACTION" }?.amount

    /**
     * False when the amount can't be read, when no period limit was loaded, or when the amount
     * isn't strictly above that limit. For example, with a floor of 200, "400" passes and "200"
     * fails.
     */
    val tempOK: Boolean get() {
        val n = CW.typed(tempAmount) ?: return false
        val above = tempFloor ?: return false
        if (n <= above) return false
        // The day ends tonight, not at midnight this morning.
        val end = dayEnd(tempDay)
        val now = ZonedDateTime.now()
        // The end of the chosen day must be more than 120 seconds away and less than 31,536,000
        // seconds (365 days) away.
        return end.isAfter(now.plusSeconds(120)) && end.isBefore(now.plusSeconds(31536000))
    }

    /** Raise the limit until the end of the chosen day. */
    fun raise(c: AirwallexCards.Card) {
        if (!tempOK) return
        val amount = CW.typed(tempAmount) ?: return
        val day = tempDay
        // The currency in the message comes from the loaded controls, then from the card, and
        // otherwise is AUD.
        val cur = edLoaded?.currency ?: c.currency ?: "AUD"
        run("templimit", mapOf("card" to c.id,
            "amount" to CW.f2(amount),
            "until" to iso(dayEnd(day))),
            card = c.id
        ) {
            "${c.name} can spend up to ${
                CW.money(amount, cur)
            } until ${day.format(
                DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
            )}. Then its normal limit comes back."
        }
    }

    /** Drop the raise, straight away. */
    fun takeOff(c: AirwallexCards.Card) {
        // Passing the card id makes run drop this card's undo and record the message in said.
        run("tempoff", mapOf("card" to c.id), card = c.id) {
            "The temporary limit is off ${c.name}. Its normal limit is back."
        }
    }

    /** The cap as it would be sent, or nothing if that is what it already is. */
    fun capChange(c: AirwallexCards.Card): Map<String, String>? {
        // Returns null, so no cap is sent, when the cap can't be read or is zero or below, or when
        // a typed per-charge is zero or below. For example, with the card at 100 MONTHLY, capText
        // "100.00" and perText blank gives null, while perText "20" gives a map that includes
        // perCharge "20".
        val cap = CW.typed(capText) ?: return null
        if (cap <= 0) return null
        val per = CW.typed(perText)
        if (per != null && per <= 0) return null
        // Resending an unchanged cap reads like a change.
        if (per == null && capSame(c)) return null
        return buildMap {
            put("card", c.id)
            put("amount", CW.f2(cap))
            put("interval", interval)
            if (per != null) put("perCharge", CW.f2(per))
        }
    }

    /**
     * With unreadable cap text, or a card that has no period, the cap counts as the same only when
     * the field is blank. Amounts within 0.005 of each other count as equal.
     */
    fun capSame(c: AirwallexCards.Card): Boolean {
        val cap = CW.typed(capText) ?: return capText.isBlank()
        val now = c.period ?: return capText.isBlank()
        return kotlin.math.abs(cap - now.amount) < 0.005 &&
            interval == now.interval && CW.typed(perText) == null
    }

    /** Look merchants up by name, in the given book. */
    fun search(text: String, src: String) {
        // Text shorter than 2 characters after trimming clears the hits and sends no request.
        merchantJob?.cancel()
        val q = text.trim()
        if (q.length < 2) { merchantHits = emptyList(); merchantFor = ""; return }
        merchantJob = scope.launch {
            val got = AirwallexCards.searchMerchants(q, src = src)
            when (got) {
                is AirwallexCards.Answer.Ok -> {
                    merchantHits = got.value
                    merchantFor = q
                }
                is AirwallexCards.Answer.No -> {
                    // On failure the hits are emptied but merchantFor keeps the earlier query.
                    merchantHits = emptyList()
                    flash(got.message)
                }
            }
        }
    }

    /** Open the edit panel for a card and load its controls. */
    fun startEdit(c: AirwallexCards.Card) {
        // Fills the simple fields from the card and opens the Edit panel at once. Controls are
        // read only when the card's book allows them. Until they load, edLoaded stays null, wanted
        // returns empty, and edParts gives the fixed list.
        problem = null
        // Opening the editor drops this card's undo, so undo never sends a revert alongside newer
        // edits.
        undo.remove(c.id)
        nameText = c.name
        purposeText = c.purpose
        edCur = c.currency ?: "AUD"
        edContacts = c.contacts.orEmpty().toSet()
        tempAmount = ""; tempDay = LocalDate.now().plusDays(7)
        // The cap is prefilled from the card's period. perText stays blank, so capChange reads an
        // untouched form as unchanged.
        capText = c.period?.let { CW.f2(it.amount) } ?: ""
        perText = ""
        interval = c.period?.interval ?: "MONTHLY"
        merchantJob?.cancel(); merchantQ = ""; merchantHits = emptyList(); merchantFor = ""
        // Cleared, or a second card opens on the one looked at before.
        edJob?.cancel(); edLoaded = null; edFailed = false
        datePick = null
        panel = CPanel.Edit
        // Only when the card's book can edit controls.
        if (!canDo("controls", c)) return
        edJob = scope.launch {
            val got = AirwallexCards.readControls(c.id, c.src)
            when (got) {
                is AirwallexCards.Answer.Ok -> {
                    val was = got.value
                    edLoaded = was
                    edLimits.clear()
                    // The per-transaction row is kept apart in edPer, so edLimits only ever holds
                    // period rows.
                    was.limits.orEmpty().filter { it.interval != "PER_TRANSACTION" }.forEach {
                        edLimits.add(EditLim(CW.f2(it.amount), it.interval))
                    }
                    edPer = was.limits.orEmpty()
                        .firstOrNull { it.interval == "PER_TRANSACTION" }
                        ?.let { CW.f2(it.amount) } ?: ""
                    edCur = was.currency ?: edCur
                    // Stored dates become local days. A missing date turns its switch off and
                    // keeps the day already in the field.
                    val f = CW.instant(was.from)?.withZoneSameInstant(ZoneId.systemDefault())
                    edFromOn = f != null; edFrom = f?.toLocalDate() ?: edFrom
                    val t = CW.instant(was.to)?.withZoneSameInstant(ZoneId.systemDefault())
                    edToOn = t != null; edTo = t?.toLocalDate() ?: edTo
                    edMerchants = was.merchants.orEmpty()
                    edCats = was.categories.orEmpty().toSet()
                    edTypes = was.types ?: AirwallexCards.Types()
                }
                is AirwallexCards.Answer.No -> edFailed = true
            }
        }
    }

    /**
     * Builds the undo from the card and the loaded controls as they were before the send. The undo
     * is stored only if the save succeeds.
     */
    fun saveEdit(
        c: AirwallexCards.Card,
        name: String,
        purpose: String?,
        controls: JsonObject? = null,
        cap: Map<String, String>? = null,
    ) {
        if (busy) return
        busy = true
        problem = null
        undo.remove(c.id)
        // What puts the card back the way it was, if they undo.
        val backControls = if (controls != null && controls.isNotEmpty()) {
            edLoaded?.let { reverse(controls, it) }?.takeIf { it.isNotEmpty() }
        } else null
        val oldCap = c.period
        // The cap undo needs the card's old period, with its old per-charge when the card had one.
        val backCap = if (cap != null && oldCap != null) {
            val put = mutableMapOf(
                "card" to c.id,
                "amount" to CW.f2(oldCap.amount),
                "interval" to oldCap.interval,
            )
            c.perCharge?.let { put["perCharge"] = CW.f2(it) }
            put
        } else null
        // The name is recorded only if it changed. The purpose is recorded only when one was sent
        // and the old one was not empty. The last flag is true when this save adds a per-charge to
        // a card that had none.
        val back = Undo(
            if (name != c.name) c.name else null,
            if (purpose != null) c.purpose?.takeIf { it.isNotEmpty() } else null,
            backControls,
            backCap,
            backCap != null && cap?.get("perCharge") != null && c.perCharge == null,
        )
        scope.launch {
            val got = AirwallexCards.save(c.id, c.src, name, purpose, controls, cap)
            busy = false
            when (got) {
                is AirwallexCards.Answer.Ok -> {
                    // The undo is tied to the card id. open, startClose, freezeAll, reveal,
                    // startEdit and run all remove or clear it.
                    undo[c.id] = back
                    panel = null
                    round++
                }
                is AirwallexCards.Answer.No -> problem = got.message
            }
        }
    }

    /**
     * A stored name of null resends the card's current name. On failure the undo entry is kept, so
     * it can be tried again.
     */
    fun undoSave(c: AirwallexCards.Card) {
        val u = undo[c.id]
        if (busy || u == null) return
        busy = true
        problem = null
        scope.launch {
            val got = AirwallexCards.save(c.id, c.src, u.name ?: c.name, u.purpose, u.controls, u.cap)
            busy = false
            when (got) {
                is AirwallexCards.Answer.Ok -> {
                    undo.remove(c.id)
                    round++
                }
                is AirwallexCards.Answer.No -> problem = got.message
            }
        }
    }

    /**
     * Clears every card's undo, not only this card's.
     */
    fun startClose() {
        problem = null
        closeWord = ""
        undo.clear()
        panel = CPanel.Close
    }

    /** True when the new card goes to a book that can take the fuller set of controls. */
    fun fuller(all: AirwallexCards.Page): Boolean =
        newSrc == "airwallex" &&
            all.sources.firstOrNull { it.kind == "airwallex" }?.can?.contains("templimit") == true

    /** The controls a new card starts with. */
    val newControls: JsonObject
        get() {
            // Only choices that differ from startNew's defaults are included: dates that are on,
            // non-empty merchants and categories, and type flags set the other way. contactless is
            // only included for physical employee cards.
            val k = mutableMapOf<String, JsonElement>()
            if (edFromOn) k["from"] = JsonPrimitive(iso(dayStart(edFrom)))
            if (edToOn) k["to"] = JsonPrimitive(iso(dayEnd(edTo)))
            if (edMerchants.isNotEmpty()) k["merchants"] = JsonArray(edMerchants.map { JsonPrimitive(it.id) })
            if (edCats.isNotEmpty()) k["categories"] = JsonArray(edCats.sorted().map { JsonPrimitive(it) })
            val types = mutableMapOf<String, JsonElement>()
            if (edTypes.cash == true) types["cash"] = JsonPrimitive(true)
            if (edTypes.international == false) types["international"] = JsonPrimitive(false)
            if (edTypes.online == false) types["online"] = JsonPrimitive(false)
            if (newEmployee && newPhysical && edTypes.contactless == false) types["contactless"] = JsonPrimitive(false)
            if (types.isNotEmpty()) k["types"] = JsonObject(types)
            return JsonObject(k)
        }

    /**
     * A sole holder is always used. Otherwise the holder is the one matching newHolder, or null. A
     * cap that can't be read becomes 0.0. For example, on a fuller book that isn't single-use,
     * with rows ("500", MONTHLY) and ("4000", YEARLY), cap is 500 and every is MONTHLY.
     */
    fun newPlan(all: AirwallexCards.Page): NewPlan {
        val hs = AirwallexCards.only(all, newSrc).holders
        val rich = fuller(all)
        val many = rich && !newSingle
        val holder = if (hs.size != 1) hs.firstOrNull { it.id == newHolder } else hs.first()
        val cap = if (many) {
            CW.typed(edLimits.firstOrNull()?.amount ?: "") ?: 0.0
        } else {
            CW.typed(newCap) ?: 0.0
        }
        val every = when {
            newSingle -> "ALL_TIME"
            many -> edLimits.firstOrNull()?.interval ?: "MONTHLY"
            else -> newEvery
        }
        return NewPlan(hs, holder, rich, many, cap, every, rich && newEmployee && newPhysical, newName.trim())
    }

    /**
     * Every value is sent as text, so limits, contacts and controls go in as serialised JSON
     * strings.
     */
    fun makeCard(all: AirwallexCards.Page) {
        val plan = newPlan(all)
        val name = plan.name
        val physical = plan.physical
        val ask = mutableMapOf(
            "name" to name,
            "amount" to CW.f2(plan.cap),
            "currency" to newCur,
            "interval" to plan.every,
            "single" to if (newSingle) "true" else "false",
            "key" to newKey,
        )
        plan.holder?.let { ask["holder"] = it.id }
        if (plan.rich) {
            if (newEmployee) ask["employee"] = "true"
            if (physical) ask["physical"] = "true"
            newPurpose?.let { ask["purpose"] = it }
            if (plan.many) {
                val rows = mutableListOf<JsonObject>()
                // The per-transaction row goes in first, and only when edPer is above zero.
                CW.typed(edPer)?.takeIf { it > 0 }?.let { rows.add(limitRow("PER_TRANSACTION", it)) }
                edLimits.forEach { l -> CW.typed(l.amount)?.let { rows.add(limitRow(l.interval, it)) } }
                ask["limits"] = JsonArray(rows).toString()
            }
            // The holder uses the card anyway; only the others are listed.
            val also = edContacts.filter { it != plan.holder?.id }.sorted()
            // Employee cards send no contacts at all.
            if (!newEmployee && also.isNotEmpty()) {
                ask["contacts"] = JsonArray(also.map { JsonPrimitive(it) }).toString()
            }
            val k = newControls
            if (k.isNotEmpty()) ask["controls"] = k.toString()
        }
        val staff = plan.rich && newEmployee
        val srcName = AirwallexCards.nameOf(newSrc)
        // No card id is given, so no undo is touched and run sends to newSrc. inPanel makes a
        // failure show in problem instead of as a toast.
        run("newcard", ask, null, true) { d ->
            newKey = UUID.randomUUID().toString()
            d.id?.let { id ->
                pendingOpen = id
                said[id] = if (physical) "$name is made. The physical card is on its way to the cardholder."
                else if (staff) "$name is made."
                else "$name is made. View its card details to use it."
            }
            open(null)
            "$name is made in $srcName."
        }
    }

    /** Send one action to the card's book, then say what happened. */
    fun run(
        name: String,
        ask: Map<String, String>,
        card: String?,
        inPanel: Boolean = false,
        words: (AirwallexCards.Done) -> String,
    ) {
        // hadPanel is captured before the send, so a panel the user closes meanwhile still routes
        // a failure to problem. The book is the card's own; otherwise newSrc for newcard, and
        // otherwise the client's kind.
        if (busy) return
        busy = true
        problem = null
        card?.let { undo.remove(it) }
        val hadPanel = panel != null || inPanel
        val src = srcOf(card) ?: if (name == "newcard") newSrc else AirwallexCards.kind
        scope.launch {
            when (val got = AirwallexCards.act(name, ask, src)) {
                is AirwallexCards.Answer.Ok -> {
                    busy = false
                    val text = words(got.value)
                    card?.let { said[it] = text }
                    // The words callback runs before this, so makeCard's open(null) has already
                    // closed the panel and left the card screen.
                    if (hadPanel) panel = null
                    round++
                    flash(text)
                }
                is AirwallexCards.Answer.No -> {
                    busy = false
                    if (hadPanel) problem = got.message else flash(got.message)
                }
            }
        }
    }

    /**
     * Freezes the cards one at a time, in list order, and stops at the first failure. Cards before
     * it stay frozen. Whether it fails or not, the panel closes and round is bumped.
     */
    fun freezeAll(list: List<AirwallexCards.Card>) {
        if (busy || list.isEmpty()) return
        busy = true
        problem = null
        undo.clear()
        scope.launch {
            for (card in list) {
                val got = AirwallexCards.freeze(card.id, card.src)
                if (got is AirwallexCards.Answer.No) {
                    problem = got.message
                    break
                }
            }
            busy = false
            panel = null
            round++
        }
    }

    /** Show the card details after Windows Hello, for a minute at most. */
    fun reveal(c: AirwallexCards.Card) {
        // A second press while asking is ignored. hide first cancels any earlier reveal and clears
        // details already shown.
        if (asking) return
        hide()
        asking = true
        problem = null
        undo.remove(c.id)
        hider = scope.launch {
            // In a sample build without Windows Hello, this waits one second, flags standIn and
            // carries on as if confirmed.
            val ok = if (AirwallexCards.sample && !WindowsHello.here) {
                standIn = true
                delay(1000)
                true
            } else when (val a = WindowsHello.confirm("Show the card details for ${c.name}")) {
                WindowsHello.Answer.Yes -> true
                is WindowsHello.Answer.No -> {
                    asking = false
                    flash(a.words)
                    false
                }
            }
            if (!ok) return@launch
            // The details are fetched first. The loop then waits up to 30 × 100 ms, 3 seconds in
            // all, for Focus.active.
            val r = AirwallexCards.details(c.id, c.src)
            // Give the window a moment to come back in front.
            var waited = 0
            while (!Focus.active && waited < 30) {
                delay(100)
                waited++
            }
            asking = false
            if (!Focus.active) {
                // If the window never became active, the result is dropped. A toast appears only
                // when details had actually arrived.
                if (r is AirwallexCards.Answer.Ok) {
                    flash("Not shown: the window wasn't in front. Press View card details again.")
                }
                return@launch
            }
            // The result is also dropped without a word if the user has left this card's screen.
            if (screen != CScreen.Card(c.id)) return@launch
            when (r) {
                is AirwallexCards.Answer.No -> {
                    flash(r.message)
                    round++
                    return@launch
                }
                is AirwallexCards.Answer.Ok -> {
                    shown = r.value
                    shownFor = c.id
                    left = 60
                }
            }
            // Sixty one-second ticks, then hide. Leaving the screen or calling hide cancels this
            // coroutine early.
            repeat(60) {
                delay(1000)
                left--
            }
            hide()
        }
    }

    /**
     * Resets every reveal field, including asking, so a prompt in progress no longer blocks a new
     * reveal.
     */
    fun hide() {
        hider?.cancel()
        hider = null
        asking = false
        standIn = false
        shown = null
        shownFor = null
    }

    fun hideShown() {
        if (shown != null) hide()
    }

    /**
     * Errors from the system clipboard are swallowed by runCatching. The copied marker is still
     * set either way.
     */
    fun copySecret(key: String, text: String) {
        val owner = object : ClipboardOwner {
            var lost = false
            override fun lostOwnership(clipboard: Clipboard?, contents: Transferable?) {
                lost = true
            }
        }
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), owner)
        }
        copied = key
        scope.launch {
            delay(1600)
            if (copied == key) copied = null
        }
        scope.launch {
            delay(30_000)
            // Clear the clipboard, unless something else was copied since.
            if (!owner.lost) runCatching {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(""), null)
            }
        }
    }

    /** Sample builds only: open a screen named in the environment. */
    fun take(p: AirwallexCards.Page) {
        // Works only in sample builds. Environment values choose the filter, view currency, period
        // and a screen key. Most branches set screen directly rather than calling open, so
        // problem, the panel and undo are not reset. The delays give startEdit's read time to land
        // before fields are changed.
        if (!AirwallexCards.sample) return
        AirwallexCards.env("VANTAGE_CARDS_ONLY")?.let { filterTo(it) }
        AirwallexCards.env("VANTAGE_CARDS_VIEW")?.let { viewCur = it }
        if (AirwallexCards.env("VANTAGE_CARDS_PERIOD") == "last") period = "last"
        val t = AirwallexCards.env("VANTAGE_CARDS_SCREEN") ?: return
        val id = AirwallexCards.env("VANTAGE_CARDS_CARD") ?: "c1"
        val c = p.cards.firstOrNull { it.id == id } ?: p.cards.firstOrNull() ?: return
        if (!t.startsWith("new")) AirwallexCards.use(c.src)
        when (t) {
            "takeoff" -> {
                screen = CScreen.Card(c.id)
                scope.launch {
                    delay(600)
                    takeOff(c)
                }
            }
            "overmax" -> {
                screen = CScreen.Card(c.id)
                startEdit(c)
                scope.launch {
                    delay(900)
                    edPer = "60000"
                }
            }
            "number" -> {
                screen = CScreen.Card(c.id)
                scope.launch {
                    delay(600)
                    reveal(c)
                }
            }
            "rename" -> {
                screen = CScreen.Card(c.id)
                startEdit(c)
                nameText = "Website and email hosting"
            }
            "controls", "edit" -> {
                screen = CScreen.Card(c.id)
                startEdit(c)
            }
            "undo", "undone" -> {
                screen = CScreen.Card(c.id)
                startEdit(c)
                scope.launch {
                    delay(900)
                    // If controls haven't loaded within 900 ms, the scripted edit is skipped.
                    if (edLoaded == null) return@launch
                    nameText = c.name + " 2"
                    if (part("limits")) {
                        edLimits.firstOrNull()?.amount = "150.00"
                        edCats = edCats + "23000"
                        edTypes = edTypes.copy(cash = true)
                        edCur = if (edCur == "USD") "AUD" else "USD"
                        edContacts = edContacts + "h4"
                    } else {
                        capText = "55.00"
                        edCats = edCats + "fuel"
                        edFromOn = !edFromOn
                        edToOn = !edToOn
                    }
                    // When limits are editable, the cap map is null, so only the controls diff is
                    // saved.
                    saveEdit(c, nameText, null, wanted(c), if (part("limits")) null else capChange(c))
                    if (t != "undone") return@launch
                    delay(2500)
                    undoSave(c)
                }
            }
            "freezeall" -> panel = CPanel.FreezeAll
            "card" -> screen = CScreen.Card(c.id)
            "close" -> {
                screen = CScreen.Card(c.id)
                startClose()
                closeWord = "clo"
            }
            "hello", "confirm" -> {
                screen = CScreen.Card(c.id)
                asking = true
                standIn = true
            }
            "raise" -> {
                screen = CScreen.Card(c.id)
                startEdit(c)
                tempAmount = "400"
                scope.launch {
                    delay(900)
                    raise(c)
                }
            }
            "holders" -> tab = "holders"
            "warning" -> {
                screen = CScreen.Card(c.id)
                warning[c.id] = "The cap changed, but " + AirwallexCards.name +
                    " dropped another control on the card. Check it in " + AirwallexCards.name + "."
            }
            "edittemp" -> {
                screen = CScreen.Card(c.id)
                startEdit(c)
                tempAmount = "400"
            }
            "transactions" -> tab = "tx"
            "new", "newadv", "newmadeadv", "newphysical", "newsingle", "newmade" -> {
                startNew(p)
                newName = "Ads budget"
                newCap = "250"
                edLimits.clear()
                edLimits.add(EditLim("250", "MONTHLY"))
                newHolder = AirwallexCards.only(p, newSrc).holders.firstOrNull()?.id
                screen = CScreen.New
                if (t == "newphysical" || t == "newmade") {
                    newName = "Sydney trip"
                    newEmployee = true
                    newPhysical = true
                    newPurpose = "TRAVEL_EXPENSES"
                    edLimits.clear()
                    edLimits.addAll(listOf(EditLim("500", "MONTHLY"), EditLim("4000", "YEARLY")))
                    edPer = "250"
                }
                if (t == "newadv" || t == "newmadeadv") {
                    newPurpose = "MARKETING_EXPENSES"
                    edContacts = setOf("h3")
                    newAdv = true
                    edMerchants = listOf(AirwallexCards.Sample.brands[0])
                    edCats = setOf("23000")
                    edToOn = true
                    edTypes = edTypes.copy(international = false)
                }
                if (t == "newsingle") newSingle = true
                if (t == "newmade" || t == "newmadeadv") {
                    scope.launch {
                        delay(800)
                        makeCard(p)
                    }
                }
            }
        }
    }

    /**
     * The result of newPlan, which makeCard reads.
     */
    class NewPlan(
        val holders: List<AirwallexCards.Holder>,
        val holder: AirwallexCards.Holder?,
        val rich: Boolean,
        val many: Boolean,
        val cap: Double,
        val every: String,
        val physical: Boolean,
        val name: String,
    )

    /**
     * The requests that revert one save. Each null field means that part was not changed by the
     * save.
     */
    class Undo(
        val name: String? = null,
        val purpose: String? = null,
        val controls: JsonObject? = null,
        val cap: Map<String, String>? = null,
        val perStays: Boolean = false,
    )
}
