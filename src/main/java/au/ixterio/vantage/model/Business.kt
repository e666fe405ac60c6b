package au.ixterio.vantage.model

import au.ixterio.vantage.theme.Theme

/// A business: the axis Vantage organises around. Each has its own mark,
/// palette and panel rail.
///
/// Ownership is read from the `#tag` planted in a record (a money note, a
/// service host, a project's name), falling back to a claims table for
/// projects that cannot carry one.
data class Business(
    val id: String,
    val name: String,
    val line: String,
    val symbol: String? = null,
    val quotes: Boolean = false,
    val numbers: Boolean = false,
    val builtIn: Boolean = false,           // false ⇒ user-added
    /// Authored brand colours. null ⇒ no business-specific theme.
    val theme: Theme? = null,
    /// Hub a box's agents pair to; set ⇒ the box rail.
    val hub: String? = null,
    val onBox: Boolean = false,
    /// Device class of a box, e.g. "ups", "charger", "sensor".
    val kind: String? = null,
    /// Tools this business carries; when set, the rail is Home plus the
    /// sections whose raw key is listed ("kitchen", "store", "payments", …).
    val tools: List<String>? = null,
    /// Logo cache key.
    val logoVersion: Double? = null,
    val storeApi: String? = null,
    val storeKey: String? = null
) {
    /** One the user added: addedByUser is the opposite of builtIn. */
    constructor(
        id: String, name: String, line: String, symbol: String? = null, quotes: Boolean = false,
        theme: Theme? = null, kind: String? = null, tools: List<String>? = null,
        logoVersion: Double? = null, storeApi: String? = null, storeKey: String? = null,
        addedByUser: Boolean,
    ) : this(id, name, line, symbol, quotes, builtIn = !addedByUser, theme = theme, kind = kind,
        tools = tools, logoVersion = logoVersion, storeApi = storeApi, storeKey = storeKey)

    /** A sample box: its sections are the raw keys of the tools it carries. */
    constructor(id: String, name: String, line: String, symbol: String?, theme: Theme?, sections: List<String>, enabled: Boolean) :
        this(id, name, line, symbol, theme = theme, onBox = enabled, tools = sections)

    /** A box read from its connection: the domain is its line, the glyph its symbol. */
    constructor(id: String, name: String, tools: List<String>?, domain: String, glyph: String?, theme: Theme?, box: Boolean) :
        this(id, name, domain, glyph, theme = theme, onBox = box, tools = tools)

    /** A box on the shelf: the description is its line, the icon its symbol; setup means it runs on a box. */
    constructor(id: String, name: String, theme: Theme?, description: String, icon: String?, setup: Boolean) :
        this(id, name, description, icon, theme = theme, onBox = setup)

    /**
     * Box status comes from the id prefix alone, independent of hub.
     */
    val isBox: Boolean get() = id.startsWith("box-")

    /// A box carrying the "kitchen" tool.
    val isCafe: Boolean get() = isBox && "kitchen" in (tools ?: emptyList())

    /// The rail: the sections this business's tools exist under.
    val sections: List<PanelSection>
        get() {
            // Cloud entries are purely observational: Home + the calls they receive.
            if (id.startsWith("cloud-")) return listOf(PanelSection.Home, PanelSection.Calls)
            val all = baseSections.toMutableList()
            // Every rail gets Inbox, right after the first section.
            if (PanelSection.Inbox !in all) {
                // Base rails always start with Home, so index 1 places Inbox right after it; minOf
                // only guards an empty list.
                all.add(minOf(1, all.size), PanelSection.Inbox)
            }
            // Calls never appear on a business rail.
            all.remove(PanelSection.Calls)
            // IxteRio: Calendar right after Inbox.
            if (id == "ixterio" && PanelSection.Calendar !in all) {
                // Inbox was guaranteed above, so this index is never -1.
                all.add((all.indexOf(PanelSection.Inbox) + 1), PanelSection.Calendar)
            }
            // IxteRio: Payments after Calendar, else after Inbox, else after the first section.
            if (id == "ixterio" && PanelSection.Payments !in all) {
                val anchor = all.indexOf(PanelSection.Calendar).let { if (it >= 0) it else all.indexOf(PanelSection.Inbox).let { i -> if (i >= 0) i else 0 } }
                all.add(minOf((anchor + 1), all.size), PanelSection.Payments)
            }
            // IxteRio: Cards beside Payments.
            if (id == "ixterio" && PanelSection.Cards !in all) {
                val at = all.indexOf(PanelSection.Payments)
                // Cards is added only when Payments is on the rail, which the previous step
                // ensures for IxteRio.
                if (at >= 0) all.add(at + 1, PanelSection.Cards)
            }
            // Money's children sit directly after Money.
            if (PanelSection.Money in all) {
                val kids = all.filter { isMoneyChild(it) }
                if (kids.isNotEmpty()) {
                    all.removeAll(kids)
                    // The Money index is read after the children are removed, so it is the
                    // post-removal position. Example for the built-in IxteRio rail: Home, Inbox,
                    // Calendar, Payments, Cards, Clients, Quote, Agents, Money, Work, Systems,
                    // Boxes becomes Home, Inbox, Calendar, Clients, Quote, Agents, Money,
                    // Payments, Cards, Work, Systems, Boxes.
                    all.addAll(all.indexOf(PanelSection.Money) + 1, kids)
                }
            }
            return all
        }

    /// Payments and Cards are Money's children.
    fun isMoneyChild(sec: PanelSection): Boolean =
        sec == PanelSection.Payments || sec == PanelSection.Cards

    private val baseSections: List<PanelSection>
        get() {
            // Boxes: a fixed rail.
            if (hub != null) return listOf(
                PanelSection.Home, PanelSection.People, PanelSection.Money,
                PanelSection.Health, PanelSection.Agents
            )
            // Configured tools: Home, then the carried sections in one fixed order.
            tools?.let { t ->
                val rail = listOf(
                    PanelSection.Kitchen, PanelSection.Tables,
                    PanelSection.Store, PanelSection.Inbox,
                    PanelSection.Payments, PanelSection.Sales,
                    PanelSection.Products, PanelSection.Orders,
                    PanelSection.Customers, PanelSection.Accounting,
                    PanelSection.Calendar, PanelSection.Staff, PanelSection.Marketing, PanelSection.Ads,
                    PanelSection.Quote, PanelSection.Clients, PanelSection.Agents, PanelSection.Numbers,
                    PanelSection.Money, PanelSection.Work, PanelSection.Systems
                )
                // Output follows this list's order, not the order in tools, and repeats in tools
                // add nothing. Quote also appears whenever quotes is set, even if tools omit it.
                val kept = rail.filter { t.contains(it.raw) || (it == PanelSection.Quote && quotes) }
                return (listOf(PanelSection.Home) + kept)
            }
            val s = mutableListOf(PanelSection.Home)
            if (numbers) s.add(PanelSection.Numbers)
            if (quotes) s.addAll(listOf(PanelSection.Clients, PanelSection.Quote))
            s.addAll(listOf(PanelSection.Agents, PanelSection.Money, PanelSection.Work, PanelSection.Systems))
            if (id == "ixterio") s.add(PanelSection.Boxes)
            return s
        }

    /// Does this business own a project? Unnamed projects are personal;
    /// personal also owns whatever no tagged business claims.
    fun ownsProject(project: String?, tagged: List<Business>): Boolean {
        // Null and empty names are treated alike, and the name is lowercased before any claim is
        // checked.
        val name = (project ?: "").lowercase()
        if (name.isEmpty()) return id == "personal"
        // Personal is the fallback owner: it takes a named project only when no tagged business
        // claims it.
        if (id == "personal") return tagged.none { it.claimsProject(name) }
        return claimsProject(name)
    }

    private fun claimsProject(name: String): Boolean {
        if (id == "ixterio" && name in listOf("ixterio", "consultation summariser")) return true
        return Claims.of(id).contains(name)
    }

    /// Money with a client belongs to IxteRio; otherwise the note's
    /// "#id" tag decides, with untagged, client-less money being personal.
    fun ownsMoney(note: String?, clientName: String?, tagged: List<Business>): Boolean {
        val n = note ?: ""
        if (id == "personal") {
            // Any client makes money non-personal, whatever tags the note carries.
            return clientName == null && tagged.none { n.contains("#${it.id}") }
        }
        // With a client, IxteRio owns the money even without its tag.
        if (id == "ixterio" && clientName != null) return true
        return n.contains("#$id")
    }

    /// Hosts containing a business's id belong to it (IxteRio also owns
    /// "evaluator." hosts); everything unclaimed is personal.
    fun ownsService(host: String, tagged: List<Business>): Boolean {
        if (id == "personal") return tagged.none { it.claimsService(host) }
        return claimsService(host)
    }

    private fun claimsService(host: String): Boolean {
        if (id == "ixterio" && (host.contains("ixterio") || host.startsWith("evaluator."))) return true
        // This is a substring test, so the id can appear anywhere in the host.
        return host.contains(id)
    }

    companion object {
        val ixterio = Business(
            id = "ixterio", name = "IxteRio",
            line = "Digital staff for Australian businesses",
            quotes = true, builtIn = true,
            theme = Theme.ixterio
        )

        val personal = Business(
            id = "personal", name = "Personal",
            line = "Your own apps, bills and servers",
            symbol = "person.fill", builtIn = true
        )
    }
}
