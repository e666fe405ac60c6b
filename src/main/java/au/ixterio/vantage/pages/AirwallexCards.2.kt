package au.ixterio.vantage.pages

import au.ixterio.vantage.net.list

object AirwallexCards {

    /** The outcome of a call: its value, or a message saying what went wrong. */
    sealed class Answer<out T> {
        class Ok<out T>(val value: T) : Answer<T>()
        class No(val message: String) : Answer<Nothing>()
    }

    /**
     * The money from every connected source at once. Walks the money connectors the box has
     * connected, parses each one's cards, balances, holders and spend, and merges the lists;
     * [fresh] asks the box for a fresh read. A source that fails is listed as unreadable and
     * never blanks the others.
     */
    private suspend fun loadEach(fresh: Boolean): Load {
        val answer = runCatching { BoxConnectors.overview() }.getOrNull()
        if (answer !is BoxConnectors.Answer.Got)
            return Load.Failed(unreachable("Check it's online, then try again."))
        // Only the money connectors this box has connected are asked.
        connected = kinds.filter { k -> answer.value.services.any { it.kind == k && it.connected } }
        if (connected.isEmpty()) return Load.NotConnected

        val cards = mutableListOf<Card>()
        val spend = mutableListOf<Spend>()
        val balances = mutableListOf<Bal>()
        val holders = mutableListOf<Holder>()
        val sources = mutableListOf<Src>()
        for (k in connected) {
            // A thrown call, a non-200 status, a null JSON body (the `!!` throws inside
            // `runCatching`) or a parse error all come out as null here, so each marks only this
            // source unreadable.
            val p = runCatching { call("GET", "connectors/$k/money" + if (fresh) "?fresh=1" else "") }.getOrNull()
                ?.takeIf { it.first == 200 }
                ?.let { runCatching { parse(json(it.second)!!) }.getOrNull() }
            if (p == null) {
                sources += Src(k, nameOf(k), false, "unreadable")
                continue
            }
            // Each item is stamped with the connector it came from, so later calls such as `spend`
            // can reach the right source.
            cards += p.cards.map { it.copy(connector = k) }
            spend += p.spend.map { it.copy(source = k) }
            balances += p.balances.map { it.copy(connector = k) }
            holders += p.holders.map { it.copy(connector = k) }
            sources += Src(k, nameOf(k), true, null, p.mode, p.waiting, listOf("newcard"))
        }

        // Keep the shown source one that is actually connected.
        if (kind !in connected) use(connected.first())
        // Spend is sorted after merging, so the newest entries lead across all sources.
        return Load.Got(Page(cards, balances, spend.sortedByDescending { it.time }, holders, emptyList(), null, sources, connected.first()))
    }

    /**
     * One card's spend, asked of the source it belongs to. With sample data on, the sample
     * spend for that card is returned instead.
     */
    suspend fun spend(card: String, src: String): List<Spend> {
        if (sample) return Sample.spend.filter { it.card == card }
        val c = runCatching { call("GET", "connectors/$src/money/spend/$card") }.getOrNull() ?: return emptyList()
        if (c.first != 200) return emptyList()
        // A failed call, non-200 status or bad body all give an empty list, the same as a card
        // with no spend.
        return runCatching { list(json(c.second), "spend").map { parseSpend(it).copy(source = src) } }.getOrDefault(emptyList())
    }

    /** Every connector this adapter reads. Order is the order the page lists sources in. */
    private val kinds = listOf("money", "stripe")
}
