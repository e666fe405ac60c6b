/*
 * Holds the fixed category names for bookkeeping entries, plus two stateless helpers that match a
 * lowercased description against substrings. The neither list feeds two derived sets: noGst adds
 * it to four tax-free names, and ignored is it as a set. guess checks in a set order: own-account
 * transfers, then refunds, then money direction, then a keyword table. likelyOverseas checks its
 * own merchant list the same way.
 */
package au.ixterio.vantage.books

/**
 * The fixed set of categories an entry can be sorted into.
 */
object Category {

    val income = listOf("Sales", "Interest", "Other income")

    /**
     * Both ignored and noGst derive from this list, so an entry added here joins both.
     */
    val neither = listOf("Internal transfer", "Owner's money in", "Owner's money out")

    /**
     * Every key in guess's table names an entry here, so renaming one means renaming it there too.
     */
    val expenses = listOf(
        "Advertising",
        "Bank fees",
        "Contractors",
        "Home office",
        "Insurance",
        "Interest paid",
        "Motor vehicle",
        "Phone and internet",
        "Professional fees",
        "Rent",
        "Repairs",
        "Software and subscriptions",
        "Stationery",
        "Superannuation",
        "Training",
        "Travel",
        "Utilities",
        "Equipment",
        "Other",
    )

    /** Categories that carry no GST. */
    val noGst = setOf(
        "Interest", "Interest paid", "Bank fees", "Superannuation",
    ) + neither

    /** Lines that move money but are neither income nor expense. */
    val ignored = neither.toSet()

    /** Whether the description names a merchant that usually charges from overseas, matched by substring. */
    fun likelyOverseas(what: String): Boolean {
        // Needles are lowercase, so matching ignores case. The trailing space in "wise " means
        // "wise" at the very end of the text does not match.
        val w = what.lowercase()
        return listOf(
            "anthropic", "openai", "chatgpt", "github", "vercel", "cloudflare",
            "supabase", "notion", "figma", "resend", "google play", "google cloud",
            "aws", "amazon web", "digitalocean", "linode", "hetzner", "namecheap",
            "godaddy", "adobe", "slack", "zoom.us", "dropbox", "revolut", "wise ",
            "paypal *",
        ).any { w.contains(it) }
    }

    /**
     * A weak suggestion of a category from the description; null when there is no
     * good guess.
     */
    fun guess(what: String, isIn: Boolean): String? {
        val w = what.lowercase()

        // Our own money moving between accounts: never income and never a GST thing.
        val own = listOf(
            "linked acc trns", "internal transfer", "transfer to own",
            "transfer from own", "own account", "revolut", "wise ",
            "beem", "osko payment to", "atm withdrawal", "cash out",
        )
        // This runs before the direction test, so transfers in and out both land here. For
        // example, an outgoing "Revolut top up" gives Internal transfer rather than anything from
        // the table.
        if (own.any { w.contains(it) }) return "Internal transfer"

        // Refunds are left for you to categorise.
        if (w.contains("refund") || w.contains("reversal") || w.contains("chargeback")) return null

        // Money coming in never reaches the table. "Bank interest" gives Interest, and any other
        // incoming description gives Sales.
        if (isIn) return if (w.contains("interest")) "Interest" else "Sales"

        // Order matters because the first matching category wins. "Superloop" also contains
        // "super", but Phone and internet comes before Superannuation, so it gets Phone and
        // internet.
        val table = listOf(
            "Software and subscriptions" to listOf(
                "anthropic", "openai", "github", "vercel", "cloudflare", "adobe",
                "google cloud", "aws", "supabase", "stripe", "notion", "figma",
                "apple.com/bill", "apple.com/au", "google play", "dropbox",
                "resend", "claude sub",
            ),
            "Phone and internet" to listOf(
                "telstra", "optus", "vodafone", "aussie broadband", "superloop",
                "more telecom", "tpg",
            ),
            "Bank fees" to listOf(
                "account fee", "monthly fee", "atm", "overdrawn", "dishonour",
                "tran fee", "transaction fee", "intnl tran", "foreign currency fee", "card fee",
            ),
            "Interest paid" to listOf("interest charged", "loan interest"),
            "Motor vehicle" to listOf(
                "bp ", "shell", "caltex", "ampol", "7-eleven", "united petro",
                "linkt", "eastlink", "citylink",
            ),
            "Travel" to listOf("qantas", "jetstar", "virgin aus", "uber", "didi", "myki", "hotel", "airbnb"),
            "Equipment" to listOf("scorptec", "jb hi-fi", "officeworks", "mwave", "centrecom", "umart", "apple store"),
            "Insurance" to listOf("insurance", "aami", "allianz", "bupa", "medibank"),
            "Utilities" to listOf("origin energy", "agl", "energyaustralia", "red energy", "yarra valley water", "south east water"),
            "Professional fees" to listOf("accountant", "solicitor", "asic", "legal"),
            "Advertising" to listOf("google ads", "meta platforms", "facebk", "linkedin ads", "tiktok ads"),
            "Superannuation" to listOf("super", "australiansuper", "hostplus", "rest super"),
        )
        // Yields null when no needle matches.
        return table.firstOrNull { (_, needles) -> needles.any { w.contains(it) } }?.first
    }
}
