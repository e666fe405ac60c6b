package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.data.instalmentWords
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.money
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The search index: one flat list of records gathered from the house's sources (clients, invoices,
 * mail, chats, jots, tasks), plus a scoring search over it. A source that cannot be read returns null,
 * so it loses only its own records rather than the whole index.
 */
private val AU = Locale.forLanguageTag("en-AU")

object SearchIndex {

  var records by mutableStateOf<List<SRecord>>(emptyList())
    private set

  var loading by mutableStateOf(false)
    private set

  var loadedAt by mutableStateOf<Instant?>(null)
    private set

  /** What the last load could not read. */
  var missing by mutableStateOf<List<String>>(emptyList())
    private set

  /** Build the index. Safe to call again: it rebuilds. */
  suspend fun load() {
    coroutineScope {
      loading = true
      try {
        val recs = mutableListOf<SRecord>()
        val miss = mutableListOf<String>()
        val c = async { clientRecords() }; val o = async { owingRecords() }
        val m = async { mailRecords() }; val ch = async { chatRecords() }
        val n = async { noteRecords() }; val t = async { taskRecords() }
        // A source that yields null is named in `missing` and adds no records. The others still
        // load, and records keep this source order.
        listOf("clients" to c, "invoices" to o, "mail" to m,
               "chats" to ch, "jots" to n, "tasks" to t).forEach { (name, d) ->
          val r = runCatching { d.await() }.getOrNull()
          if (r == null) miss += name else recs += r
        }
        // These are assigned only after every source has been awaited, so readers never see a
        // half-built list.
        records = recs
        missing = miss
        loadedAt = Instant.now()
      } finally { loading = false }
    }
  }

  // The house read, defaulted. Null when the read fails.
  internal suspend fun house(path: String, timeout: Long = 25): JsonObject? =
      runCatching { AgentsApi.get(path, timeout).getObj() }.getOrNull()

  // Epoch milliseconds → Instant.
  internal fun ms(v: Double?): Instant? = v?.let { Instant.ofEpochMilli(it.toLong()) }

  // Pulse's clients, with their quotes, notes and invoices.
  internal suspend fun clientRecords(): List<SRecord>? = clientRecordsBody()

  private suspend fun owingRecords(): List<SRecord>? {
    Quotes.loadOwing(); val owing = Quotes.owing ?: return null
    return owing.rows.map { o ->
      val late = o.dueInDays?.let { d -> if (d < 0) "${-d} days late" else if (d == 0) "due today" else "due in $d days" } ?: ""
      SRecord(
        id = "owing${o.id}", kind = SKind.Invoice,
        title = "${o.who} owes ${money(o.amount)}",
        detail = listOfNotNull(instalmentWords(o.instalment),
            if (o.overdue) "overdue, $late" else late,
            "raised ${o.raisedDaysAgo} days ago", "unpaid")
          .filter { it.isNotEmpty() }.joinToString(" · "),
        date = Instant.now().minus(o.raisedDaysAgo.toLong(), ChronoUnit.DAYS),
        amount = o.amount, who = o.who,
        open = o.hosted?.let { SOpen.Url(it) } ?: o.dashboard?.let { SOpen.Url(it) } ?: SOpen.Section(PanelSection.Money),
        status = "unpaid")
    }
  }

  // Mail received and sent.
  private suspend fun mailRecords(): List<SRecord>? = coroutineScope { mailRecordList() }

  // The agents' rooms: what was said there, and the files shared.
  internal suspend fun chatRecords(): List<SRecord>? = au.ixterio.vantage.pages.chatRecords()

  private suspend fun noteRecords(): List<SRecord>? {
    val j = house("jots") ?: return null
    return j.list("jots").map { n ->
      val text = n.str("text") ?: ""
      SRecord("jot${n.str("id")}", SKind.Jot, text.take(100),
          "Jot · $text", ms(n.dbl("ts")), open = SOpen.Text)
    }
  }

  // Work: what is still open today, and what shipped lately.
  private suspend fun taskRecords(): List<SRecord>? = coroutineScope { au.ixterio.vantage.pages.taskRecords(this) }

  /** Add a record the panel just produced mid-session, so the next
   *  question can see it. Prepends, because it is the freshest thing there is. */
  fun add(r: SRecord) { records = listOf(r) + records }

  // — quote line parsing: "Q-2026-031: quoted, 13 May" ————————————————————————————

  // The money on a line ("… for $400", "… $875 + GST"). Null if the line names no amount.
  fun firstAmount(s: String): Double? =
      amountPattern.find(s)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
  /**
   * Commas are dropped before parsing, so "$1,250.50" gives 1250.5. One space may follow the
   * dollar sign.
   */
  private val amountPattern = Regex("""\$\s?([0-9][0-9,]*(?:\.[0-9]+)?)""")

  fun quoteCode(s: String): String? = quotePattern.find(s)?.value?.trim(':')
  private val quotePattern = Regex("""Q-[0-9A-Z][0-9A-Z-]*""")

  /** The single status word a quote line ends on, e.g. "quoted" or "paid". */
  fun quoteStatus(s: String): String? {
    // The tail is the text after the last comma or colon, and it must be one word. "Q-7: paid"
    // gives "paid", and a line ending in "quoted, 13 May" gives null.
    val tail = s.split(',', ':').last().trim().lowercase()
    return tail.takeIf { it.isNotEmpty() && !it.contains(' ') }
  }

  /** Readable words for a quote status, followed by its day if known. */
  fun quoteWords(status: String, d: Instant?): String {
    val on = d?.let { " ${day(it)}" } ?: ""
    return when (status) {
      "quoted", "draft"  -> "Quoted$on"
      "paid"             -> "Paid$on"
      "awaiting_payment" -> "Sent, awaiting payment$on"
      else               -> "${status.replace("_", " ").replaceFirstChar { it.uppercase() }}$on"
    }
  }

  fun day(d: Instant): String =
    DateTimeFormatter.ofPattern("d MMM", AU).format(d.atZone(ZoneId.systemDefault()))

  internal fun bytes(n: Long): String = when {
    n < 1000 -> "$n bytes"; n < 1_000_000 -> "${Math.round(n / 1000.0)} KB"
    else -> String.format(Locale.ROOT, "%.1f MB", n / 1_000_000.0)
  }

  // — the search ———————————————————————————————————————————————————————————————

  /**
   * Score every record against the question. A whole-word hit in the title outranks a hit in the detail,
   * which outranks a partial one; recent records and clients score a little extra, and ties go to what
   * is more recent.
   *
   * `anyWord` = OR (used when the question is a question, where the lead-in words must not all have to
   * hit). AND otherwise.
   */
  fun search(q: SQuery, anyWord: Boolean = false): List<SRecord> {
    if (q.isEmpty) return emptyList()
    val filtering = q.kinds.isNotEmpty() || q.from != null || q.minAmount != null ||
        q.maxAmount != null || q.amount != null || q.since != null
    if (q.terms.isEmpty() && !filtering) return emptyList()

    val now = Instant.now()
    val scored = records.mapNotNull { r ->
      if (q.kinds.isNotEmpty() && r.kind !in q.kinds) return@mapNotNull null
      // Only `who` is lowercased, so this match ignores case only when q.from is already lower
      // case.
      if (q.from != null && !r.who.lowercase().contains(q.from!!)) return@mapNotNull null
      // A record with no amount counts as -1 here and in the exact-amount check, so it fails both.
      // Under a maximum it counts as infinite, so it fails that too.
      if (q.minAmount != null && (r.amount ?: -1.0) < q.minAmount!!) return@mapNotNull null
      if (q.maxAmount != null && (r.amount ?: Double.POSITIVE_INFINITY) > q.maxAmount!!) return@mapNotNull null
      if (q.amount != null && kotlin.math.abs((r.amount ?: -1.0) - q.amount!!) > 0.5) return@mapNotNull null
      // A record with no date fails both a since and an until bound.
      if (q.since != null && (r.date ?: Instant.MIN) < q.since) return@mapNotNull null
      if (q.until != null && (r.date ?: Instant.MAX) >= q.until) return@mapNotNull null

      var score = 0.0; var hits = 0
      q.terms.forEach { t ->
        when {
          // Only the first matching branch counts for each term. A title hit scores 6 at the start
          // of the title or after a space, and 4 inside a word. A hit in the detail scores 2 at a
          // word start and 1 inside a word.
          r.titleWords.contains(t) -> { score += if (r.titleWords.startsWith(t) || r.titleWords.contains(" $t")) 6.0 else 4.0; hits++ }
          r.words.contains(" $t") || r.words.startsWith(t) -> { score += 2.0; hits++ }
          r.words.contains(t) -> { score += 1.0; hits++ }
        }
      }
      // With anyWord, one hit is enough, and a query with no terms passes on its filters alone.
      // Otherwise every term must hit.
      val needed = if (anyWord) hits > 0 || q.terms.isEmpty() else hits >= q.terms.size
      if (!needed) return@mapNotNull null

      // Recency: worth up to two points, losing one point per 30 days of age.
      r.date?.let { d -> score += maxOf(0.0, 2 - Duration.between(d, now).seconds / 2_592_000.0) }
      if (r.kind == SKind.Client) score += 1.5
      r to score
    }
    // Equal scores go newest first, and records with no date sort after dated ones.
    return scored.sortedWith(
        compareByDescending<Pair<SRecord, Double>> { it.second }.thenByDescending { it.first.date }
    ).map { it.first }
  }

  /**
   * The records worth handing the brain: the search's own hits first, then enough context around them
   * that a question about something not quite named is still answerable.
   */
  fun shortlist(q0: SQuery, limit: Int = 60): List<SRecord> {
    // For a question, search with its undated form.
    val q = if (q0.isQuestion) q0.undated else q0
    val hits = search(q, anyWord = true)
    // When the query is precise, its hits ARE the answer — do not dilute with the newest records.
    if (q.hasRules) return hits.take(limit)

    val out = mutableListOf<SRecord>(); val seen = LinkedHashSet<String>()
    // This never goes past the limit, and a record already taken under another heading is skipped
    // by id.
    fun take(l: List<SRecord>) = l.forEach { if (out.size < limit && seen.add(it.id)) out += it }
    take(hits.take(30))
    // The clients are always worth showing.
    take(records.filter { it.kind == SKind.Client })
    // And unpaid invoices.
    take(records.filter { it.kind == SKind.Invoice && it.detail.contains("unpaid") })
    // Then the newest of everything, kind by kind, so "the last email / the last jot" has somewhere to be.
    val newest = SKind.entries.map { k -> records.filter { it.kind == k }.sortedByDescending { it.date } }
    var i = 0
    // Each pass takes the i-th newest record of every kind, so each kind gets a slot before any
    // kind gets a second. The loop stops at the limit or when every list runs out.
    while (out.size < limit && newest.any { it.size > i }) { take(newest.mapNotNull { it.getOrNull(i) }); i++ }
    return out
  }
}
