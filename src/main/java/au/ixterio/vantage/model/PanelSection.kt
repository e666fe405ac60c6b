package au.ixterio.vantage.model

/** The workspace panels a business gets inside the shell. */
enum class PanelSection(val title: String, val railIcon: String) {
    Home("Home", "house"),
    Store("Store", "bag"),
    Kitchen("Kitchen", "flame"),
    Tables("Tables", "table.furniture"),
    Inbox("Inbox", "tray.full"),
    Calls("Calls", "phone"),
    Payments("Payments", "dollarsign.circle"),
    Cards("Cards", "creditcard"),
    Sales("Sales", "cart.badge.plus"),
    Products("Products", "tag"),
    Orders("Orders", "cart"),
    Customers("Customers", "person.crop.circle"),
    Accounting("Accounting", "doc.text"),
    Calendar("Calendar", "calendar"),
    Staff("Rosters", "person.2.badge.gearshape"),
    Marketing("Email marketing", "envelope.open"),
    Ads("Ads", "megaphone"),
    Connectors("Connectors", "powerplug"),
    /**
     * Shares the "doc.text" icon with Accounting, and railName shows "Quotes" on the rail for
     * every business.
     */
    Quote("Quote", "doc.text"),
    /**
     * Titled "Customers" for a business whose kind is "shop"; a null business keeps "Clients".
     */
    Clients("Clients", "person.2"),
    Boxes("Client boxes", "shippingbox"),
    People("People", "person.3"),
    Money("Money", "wallet.bifold"),
    Books("Books", "book.closed"),
    Work("Work", "clock"),
    Numbers("Numbers", "chart.bar"),
    Agents("Agents", "bubble.left.and.bubble.right"),
    Systems("Systems", "server.rack"),
    Health("Health", "waveform.path.ecg"),
    Settings("Settings", "gearshape");

    /**
     * Derived from the constant name, not the title: Staff gives "staff" although its title is
     * "Rosters", so renaming a constant changes raw.
     */
    val raw: String get() = name.lowercase()

    /** The tab/panel heading for a business: a shop's Clients panel is titled "Customers". */
    fun titleFor(b: Business?): String =
        if (this == Clients && b?.kind == "shop") "Customers" else title
    /** The rail label — the Quote panel reads "Quotes" on the rail. */
    fun railName(b: Business?): String = if (this == Quote) "Quotes" else titleFor(b)
}
