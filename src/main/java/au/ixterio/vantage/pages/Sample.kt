/*
 * Serves fixed sample data for the connectors page in place of live connections, switched by the
 * VANTAGE_CONNECTORS_SAMPLE environment variable. The overview getter walks every key of
 * BoxConnectors.guides in sorted order and lays the three hand-made entries in its live map over
 * them. It then adds market codes and, unless bare is set, the capability list that can decodes
 * from canTools, canLines and canVia. payments and view return canned detail for a few keys and
 * null for the rest. Times are counted back from the clock at each call through now and iso, so
 * every read gives fresh timestamps.
 */
package au.ixterio.vantage.pages

import java.time.Instant

/**
 * Sample data for the connectors page, used when `VANTAGE_CONNECTORS_SAMPLE`
 * is set: Stripe and Klaviyo connected, and Xero needing to be signed in again.
 */
internal object Sample {

    /**
     * This is true for any value of the variable, so "open" and "bare" also make it true.
     * startOpen and bare compare against exact, case-sensitive strings, so a value such as "Open"
     * turns the sample on without either mode. All three flags read the environment once, when the
     * object is first used. Changing the variable later in the process has no effect on them.
     */
    val on: Boolean = System.getenv("VANTAGE_CONNECTORS_SAMPLE") != null

    /** True when the variable is `open`. */
    val startOpen: Boolean = System.getenv("VANTAGE_CONNECTORS_SAMPLE") == "open"

    /** `…=bare` shows the page without what each service can do. */
    val bare: Boolean = System.getenv("VANTAGE_CONNECTORS_SAMPLE") == "bare"

    /** The lines shown for each family of service, as key and label, in order. */
    private val canLines: Map<String, List<Pair<String, String>>> = mapOf(
        "money" to listOf(
            "payments" to "See payments coming in",
            "refunds" to "Refund a payment",
            "paylinks" to "Make and send pay links",
            "subscriptions" to "See subscriptions",
            "disputes" to "See and answer disputes",
            "payouts" to "See payouts to your bank",
            "payout_now" to "Start a payout yourself",
            "balance" to "See your balance",
            "currencies" to "See each currency you hold",
            "transactions" to "See every transaction on the account",
            "bank_details" to "Bank details to receive money",
            "send" to "Send money to others",
            "move" to "Move money between your accounts",
            "cards" to "See your cards",
            "card_spend" to "See what each card spent",
            "card_controls" to "Freeze a card and change its limits",
            "card_new" to "Make a new card",
            "card_number" to "Show a card's number",
        ),
        "sales" to listOf(
            "orders" to "See orders",
            "products" to "See products and stock",
            "customers" to "See customers",
            "order_refund" to "Refund an order",
            "order_sent" to "Mark an order as sent",
        ),
        "accounts" to listOf(
            "invoices" to "See invoices owed to you",
            "bills" to "See bills to pay",
            "bank" to "See what's in the bank",
            "invoice_new" to "Make an invoice",
        ),
        "calendar" to listOf(
            "bookings" to "See bookings",
            "free" to "See free times",
            "book" to "Make a booking",
            "rebook" to "Move or cancel a booking",
        ),
        "staff" to listOf(
            "roster" to "See who is on",
            "hours" to "See hours worked",
            "leave" to "See leave",
        ),
        "marketing" to listOf(
            "campaigns" to "See campaigns sent and planned",
            "lists" to "See your lists and their sizes",
            "results" to "See how each campaign did",
            "campaign_send" to "Send a campaign",
        ),
        "ads" to listOf(
            "ad_spend" to "See what your ads cost",
            "ad_results" to "See what they brought in",
            "ad_campaigns" to "See each campaign",
            "ad_pause" to "Pause or start a campaign",
        ),
        "email" to listOf(
            "mail_sent" to "See email you sent",
            "mail_send" to "Send email from your own address",
            "mail_receive" to "Receive replies",
        ),
        "messages" to listOf(
            "msg_counts" to "See how many you sent and how many replied",
            "msg_send" to "Send messages",
            "msg_receive" to "Receive replies",
            "msg_templates" to "Use saved message templates",
        ),
        "files" to listOf(
            "file_list" to "See your files",
            "file_read" to "Open a file",
            "file_save" to "Save a file",
        ),
        "sites" to listOf(
            "site_up" to "See if it is running",
            "site_releases" to "See releases",
            "site_usage" to "See usage",
        ),
        "visitors" to listOf(
            "visits" to "See visits",
            "visit_sources" to "See where visitors came from",
            "visit_pages" to "See which pages they read",
        ),
        "agents" to listOf(
            "agent_list" to "See its agents",
            "agent_talk" to "Talk to an agent",
        ),
    )

    /** For a "v" line: the other connection that does it, and that connection's name. */
    private val canVia: Map<String, Pair<String, String>> = mapOf(
        "revolut" to ("revolutcards" to "Revolut Business"),
        "revolutcards" to ("revolut" to "Revolut"),
    )

    /**
     * Per service: its family, one letter per line of that family in line
     * order, and the reasons shown beside its lines.
     *
     * - "y" yes
     * - "l" later, with the reason as a note
     * - "n" no, with the reason as the why
     * - "u" unknown
     * - "v" done through the other connection in [canVia]
     */
    private val canTools: Map<String, Triple<String, String, Map<String, String>>> = mapOf(
        "afterpay" to Triple(
            "money",
            "ylnnlnnnnnnnnnnnnn",
            mapOf(
                "paylinks" to "Afterpay has no pay links. It is offered at your checkout.",
                "subscriptions" to "Afterpay has no subscriptions.",
                "disputes" to "Afterpay's disputes team has to switch this on for your account first.",
                "payouts" to "Afterpay shows its settlements in its own Business Hub, not to a connected app.",
                "payout_now" to "Afterpay pays out on its own schedule. A connected app can't start a payout.",
                "balance" to "Afterpay doesn't give a connected app your balance.",
                "currencies" to "Afterpay doesn't give a connected app balances by currency.",
                "transactions" to "Afterpay has no full list of account transactions for a connected app.",
                "bank_details" to "Afterpay gives you no bank details of your own to be paid into.",
                "send" to "Afterpay can't send money to other people or businesses.",
                "move" to "Afterpay has no accounts of yours to move money between.",
                "cards" to "Afterpay doesn't issue company cards.",
                "card_spend" to "Afterpay doesn't issue company cards.",
                "card_controls" to "Afterpay doesn't issue company cards.",
                "card_new" to "Afterpay doesn't issue company cards.",
                "card_number" to "Afterpay doesn't issue company cards.",
            ),
        ),
        "airwallex" to Triple(
            "money",
            "llllllnyyyyylyyyyy",
            mapOf(
                "payouts" to "These are card takings settling into your Airwallex balance.",
                "payout_now" to "Airwallex holds your money itself, so there is no payout to start. Sending it to your bank is a transfer.",
                "move" to "Needs the Conversion permission on the key.",
            ),
        ),
        "analytics" to Triple(
            "visitors",
            "yyy",
            mapOf(),
        ),
        "basiq" to Triple(
            "money",
            "nnnnnnnyyyynnnnnnn",
            mapOf(
                "payments" to "Basiq doesn't take payments from customers.",
                "refunds" to "Basiq only reads your bank. It cannot move money.",
                "paylinks" to "Basiq only reads your bank. It cannot move money.",
                "subscriptions" to "Basiq has no subscriptions.",
                "disputes" to "Basiq doesn't let a connected app see or answer disputes.",
                "payouts" to "Basiq doesn't show its payouts to a connected app.",
                "payout_now" to "Basiq only reads your bank. It cannot move money.",
                "send" to "Basiq only reads your bank. It cannot move money.",
                "move" to "Basiq only reads your bank. It cannot move money.",
                "cards" to "Basiq shows your bank accounts, not the cards on them.",
                "card_spend" to "Basiq shows your bank accounts, not the cards on them.",
                "card_controls" to "Basiq shows your bank accounts, not the cards on them.",
                "card_new" to "Basiq shows your bank accounts, not the cards on them.",
                "card_number" to "Basiq shows your bank accounts, not the cards on them.",
            ),
        ),
        "calendly" to Triple(
            "calendar",
            "ylll",
            mapOf(
                "book" to "Not for bookings that take payment.",
                "rebook" to "Cancel only. Calendly has no way for a connection to move a booking.",
            ),
        ),
        "clicksend" to Triple(
            "messages",
            "ylll",
            mapOf(),
        ),
        "cliniko" to Triple(
            "calendar",
            "ylll",
            mapOf(
                "free" to "Only for practitioners and services open to online booking.",
            ),
        ),
        "deputy" to Triple(
            "staff",
            "yll",
            mapOf(),
        ),
        "gocardless" to Triple(
            "money",
            "ylllnlnllnnnnnnnnn",
            mapOf(
                "refunds" to "Refunds are off until you switch them on in GoCardless.",
                "paylinks" to "A link to set up a bank debit, not a card payment.",
                "disputes" to "GoCardless has no disputes to answer. A debit a bank reverses shows on the payment itself.",
                "payout_now" to "GoCardless pays out on its own schedule. A connected app can't start a payout.",
                "transactions" to "GoCardless has a full account list only for its UK send-money account. Elsewhere it lists what each payout was made of.",
                "bank_details" to "GoCardless gives you no bank details of your own. It collects from your customers and pays out to your bank.",
                "send" to "GoCardless only sends money in pounds, in the UK.",
                "move" to "GoCardless only moves money in pounds, in the UK.",
                "cards" to "GoCardless doesn't issue company cards.",
                "card_spend" to "GoCardless doesn't issue company cards.",
                "card_controls" to "GoCardless doesn't issue company cards.",
                "card_new" to "GoCardless doesn't issue company cards.",
                "card_number" to "GoCardless doesn't issue company cards.",
            ),
        ),
        "googlecalendar" to Triple(
            "calendar",
            "ylyy",
            mapOf(
                "free" to "Busy times only. Free time is worked out from them.",
            ),
        ),
        "googledrive" to Triple(
            "files",
            "yll",
            mapOf(
                "file_save" to "With a shared robot account, only into a shared drive.",
            ),
        ),
        "hostaway" to Triple(
            "calendar",
            "ylll",
            mapOf(
                "rebook" to "Moving a stay is confirmed. Cancelling one could not be read in its documentation.",
            ),
        ),
        "klaviyo" to Triple(
            "marketing",
            "yyll",
            mapOf(
                "results" to "Klaviyo limits this to about 225 lookups a day.",
            ),
        ),
        "lightspeed" to Triple(
            "sales",
            "yllll",
            mapOf(
                "order_refund" to "Records the return in the till. It may not send money back to a card.",
                "order_sent" to "Only for click-and-collect and delivery sales.",
            ),
        ),
        "mailchimp" to Triple(
            "marketing",
            "yyyl",
            mapOf(),
        ),
        "meta" to Triple(
            "ads",
            "yyyl",
            mapOf(
                "ad_pause" to "Needs Meta to review and approve the connection for managing ads.",
            ),
        ),
        "myob" to Triple(
            "accounts",
            "llll",
            mapOf(
                "invoices" to "MYOB only lets in connections from its paid developer program, which is not set up.",
                "bills" to "MYOB only lets in connections from its paid developer program, which is not set up.",
                "bank" to "MYOB only lets in connections from its paid developer program, which is not set up.",
                "invoice_new" to "MYOB only lets in connections from its paid developer program, which is not set up.",
            ),
        ),
        "openclaw" to Triple(
            "agents",
            "yl",
            mapOf(
                "agent_talk" to "Has to be switched on in OpenClaw first. It is off by default.",
            ),
        ),
        "paypal" to Triple(
            "money",
            "ylllllnlllnlnnnnnn",
            mapOf(
                "paylinks" to "Has to be switched on for the connection in PayPal first.",
                "payout_now" to "PayPal doesn't let a connected app withdraw to your bank. You do that in PayPal.",
                "bank_details" to "PayPal has no bank details to be paid into. People pay your PayPal account by email.",
                "send" to "Only to other PayPal accounts, and PayPal has to approve your business for it first.",
                "move" to "PayPal has no accounts of yours to move money between.",
                "cards" to "PayPal doesn't issue company cards.",
                "card_spend" to "PayPal doesn't issue company cards.",
                "card_controls" to "PayPal doesn't issue company cards.",
                "card_new" to "PayPal doesn't issue company cards.",
                "card_number" to "PayPal doesn't issue company cards.",
            ),
        ),
        "quickbooks" to Triple(
            "accounts",
            "yyyl",
            mapOf(),
        ),
        "resend" to Triple(
            "email",
            "yll",
            mapOf(
                "mail_receive" to "Your mail has to be pointed at Resend first.",
            ),
        ),
        "revolut" to Triple(
            "money",
            "ylyllllvvvnvvvvvvv",
            mapOf(
                "disputes" to "On a live account only, not a test one.",
                "payouts" to "Payouts go to your Revolut business account, not to an outside bank.",
                "payout_now" to "Pays the whole available balance into your Revolut business account, not to an outside bank.",
                "bank_details" to "That is on Revolut Business, the other Revolut connection.",
            ),
        ),
        "revolutcards" to Triple(
            "money",
            "vnvnnnnyyylyyyyyyy",
            mapOf(
                "refunds" to "That is on Revolut, the other Revolut connection.",
                "subscriptions" to "That is on Revolut, the other Revolut connection.",
                "disputes" to "That is on Revolut, the other Revolut connection.",
                "payouts" to "That is on Revolut, the other Revolut connection.",
                "payout_now" to "That is on Revolut, the other Revolut connection.",
            ),
        ),
        "servicem8" to Triple(
            "calendar",
            "yull",
            mapOf(),
        ),
        "shopify" to Triple(
            "sales",
            "yllll",
            mapOf(
                "customers" to "Shopify has to approve a connection before it shows customer details.",
            ),
        ),
        "square" to Triple(
            "money",
            "ylllllnnnnnnnnnnnn",
            mapOf(
                "payout_now" to "Square pays out on its own schedule. A connected app can't start a payout.",
                "balance" to "Square doesn't give a connected app your balance. It can only be worked out from payments and payouts.",
                "currencies" to "Square doesn't give a connected app balances by currency.",
                "transactions" to "Square has no full list of account transactions for a connected app.",
                "bank_details" to "Square gives you no bank details of your own to be paid into.",
                "send" to "Square can't send money to other people or businesses.",
                "move" to "Square has no accounts of yours to move money between.",
                "cards" to "Square doesn't issue company cards.",
                "card_spend" to "Square doesn't issue company cards.",
                "card_controls" to "Square doesn't issue company cards.",
                "card_new" to "Square doesn't issue company cards.",
                "card_number" to "Square doesn't issue company cards.",
            ),
        ),
        "squareappointments" to Triple(
            "calendar",
            "ylll",
            mapOf(
                "book" to "Booking for a customer at any time needs Square's paid Appointments plan.",
                "rebook" to "Moving or cancelling any booking needs Square's paid Appointments plan.",
            ),
        ),
        "squarespace" to Triple(
            "sales",
            "yllnl",
            mapOf(
                "products" to "Needs Squarespace's Commerce Advanced plan.",
                "customers" to "Needs Squarespace's Commerce Advanced plan.",
                "order_refund" to "Squarespace lets a connected app see refunds but not make one. Refunds are made in Squarespace.",
                "order_sent" to "Needs Squarespace's Commerce Advanced plan.",
            ),
        ),
        "stripe" to Triple(
            "money",
            "yyyyyyyyllnnnnnnnn",
            mapOf(
                "currencies" to "Only once you have asked Stripe to settle in more than one currency.",
                "bank_details" to "Stripe gives an Australian business no bank details of its own. Its account product, which has them, is by invitation in Australia.",
                "send" to "Stripe only pays out to your own bank. Paying others needs its account product, which is by invitation in Australia.",
                "move" to "Stripe can't move or convert money for a connected app in Australia yet. That also needs its account product.",
                "cards" to "Stripe doesn't issue cards to Australian businesses.",
                "card_spend" to "Stripe doesn't issue cards to Australian businesses.",
                "card_controls" to "Stripe doesn't issue cards to Australian businesses.",
                "card_new" to "Stripe doesn't issue cards to Australian businesses.",
                "card_number" to "Stripe doesn't issue cards to Australian businesses.",
            ),
        ),
        "supabase" to Triple(
            "sites",
            "yll",
            mapOf(
                "site_releases" to "Supabase has no releases. The nearest thing is its database changes.",
                "site_usage" to "Requests and database size, not data transfer or the bill.",
            ),
        ),
        "up" to Triple(
            "money",
            "nnnnnnnyuynnnnlnnn",
            mapOf(
                "payments" to "Up doesn't take payments from customers.",
                "refunds" to "Up has no refunds for a connected app to make.",
                "paylinks" to "Up is a bank account. It has no pay links.",
                "subscriptions" to "Up has no subscriptions.",
                "disputes" to "Up doesn't let a connected app see or answer disputes.",
                "payouts" to "Up doesn't show its payouts to a connected app.",
                "payout_now" to "Up pays out on its own schedule. A connected app can't start a payout.",
                "bank_details" to "Up doesn't share account numbers with other apps.",
                "send" to "Up only lets other apps read your accounts.",
                "move" to "Up only lets other apps read your accounts.",
                "cards" to "Up doesn't issue company cards.",
                "card_controls" to "Up doesn't issue company cards.",
                "card_new" to "Up doesn't issue company cards.",
                "card_number" to "Up doesn't issue company cards.",
            ),
        ),
        "vercel" to Triple(
            "sites",
            "lyl",
            mapOf(
                "site_up" to "Says whether the last release is serving, not whether the site answers.",
                "site_usage" to "Usage and cost, without what the plan includes.",
            ),
        ),
        "whatsapp" to Triple(
            "messages",
            "llly",
            mapOf(
                "msg_send" to "Free replies only within 24 hours of the customer's message. After that, an approved template.",
                "msg_receive" to "Needs a public address for WhatsApp to deliver to, and Meta to approve the connection.",
            ),
        ),
        "wise" to Triple(
            "money",
            "nnnnnnnyyyyylnnnnn",
            mapOf(
                "payments" to "Wise Business doesn't take payments from customers.",
                "refunds" to "Wise Business has no refunds for a connected app to make.",
                "paylinks" to "Wise Business has no pay links.",
                "subscriptions" to "Wise Business has no subscriptions.",
                "disputes" to "Wise Business doesn't let a connected app see or answer disputes.",
                "payouts" to "Wise Business doesn't show its payouts to a connected app.",
                "payout_now" to "Wise Business pays out on its own schedule. A connected app can't start a payout.",
                "cards" to "Wise Business doesn't issue company cards.",
                "card_spend" to "Wise Business doesn't issue company cards.",
                "card_controls" to "Wise Business doesn't issue company cards.",
                "card_new" to "Wise Business doesn't issue company cards.",
                "card_number" to "Wise Business doesn't issue company cards.",
            ),
        ),
        "wix" to Triple(
            "sales",
            "yllll",
            mapOf(
                "order_refund" to "Sends the money back with most payment providers. With the rest it only records the refund.",
            ),
        ),
        "woocommerce" to Triple(
            "sales",
            "yllll",
            mapOf(
                "order_sent" to "Marks the order completed. WooCommerce has no separate sent status.",
            ),
        ),
        "xendit" to Triple(
            "money",
            "ylllllnllllllnnnnn",
            mapOf(
                "paylinks" to "Not in Australian dollars.",
                "subscriptions" to "One plan at a time. Xendit has no list of all plans.",
                "payout_now" to "Xendit doesn't let a connected app withdraw to your own bank. You do that in its dashboard, or it does it on a schedule.",
                "bank_details" to "A virtual account number in Indonesia, the Philippines and nearby countries. Not an Australian account.",
                "send" to "Needs money-out switched on for the key.",
                "cards" to "Xendit doesn't issue company cards.",
                "card_spend" to "Xendit doesn't issue company cards.",
                "card_controls" to "Xendit doesn't issue company cards.",
                "card_new" to "Xendit doesn't issue company cards.",
                "card_number" to "Xendit doesn't issue company cards.",
            ),
        ),
        "xero" to Triple(
            "accounts",
            "yyyl",
            mapOf(),
        ),
    )

    /** The current time in milliseconds. */
    private val now: Double get() = System.currentTimeMillis().toDouble()
    /**
     * Turns a distance back from the current clock into ISO-8601 text in UTC, as Instant.toString
     * gives it. For example, 38.0 minutes takes 38 × 60,000 = 2,280,000 ms off now, and toLong
     * then drops any fraction of a millisecond. Each call reads the clock again, so two calls in
     * one build can differ by a few milliseconds. This gives the string timestamps, such as
     * lastChange and payment times. lastChecked values take now directly as a millisecond number
     * instead.
     */
    private fun iso(minutesAgo: Double): String =
        Instant.ofEpochMilli((now - minutesAgo * 60_000).toLong()).toString()

    /**
     * What a service can do, one entry per line of its family, or null
     * for a service with no verdicts listed.
     */
    fun can(kind: String): List<BoxConnectors.Can>? {
        // Destructures the Triple into family, letter string and reasons. A kind with no canTools
        // entry returns null here, and overview then passes that null on as the service's can.
        // Such a kind shows no capability list even when bare is off. reasons is keyed by line
        // key, not by position, so its order does not matter. A reason whose key is not among the
        // family's lines is never looked up.
        val (family, slots, reasons) = canTools[kind] ?: return null
        // The family picks the label list that the letters are read against, so the same letter
        // string means different things in different families. For example, "ylyllllvvvnvvvvvvv"
        // for "revolut", read against the 18 money lines, makes balance, currencies and
        // transactions 'v'. Each of those gets via "revolutcards" and viaName "Revolut Business".
        // Its reason for "disputes" sits on an 'l' line and so becomes needs. A family absent from
        // canLines also returns null.
        val lines = canLines[family] ?: return null
        // Each line is paired with the letter at the same position. zip stops at the shorter side,
        // so the slot string must be exactly as long as the family's line list: 18 letters for
        // "money", 4 for "calendar". A short string drops the last lines, and a long one has its
        // extra letters ignored. Any letter other than 'l', 'n' or 'u' gives "yes", and that
        // includes 'v', which also fills via and viaName. A reason appears only on an 'l' line (as
        // what it needs) or an 'n' line (as the why). A reason keyed to a 'y', 'u' or 'v' line is never
        // shown. For example, Revolut's slots have 'n' at position 10 ("bank_details"), so its
        // reason for that line becomes the why.
        return lines.zip(slots.toList()).map { (line, ch) ->
            BoxConnectors.Can(
                key = line.first,
                label = line.second,
                state = when (ch) { 'l' -> "later"; 'n' -> "no"; 'u' -> "unknown"; else -> "yes" },
                why = if (ch == 'n') reasons[line.first] else null,
                via = if (ch == 'v') canVia[kind]?.first else null,
                viaName = if (ch == 'v') canVia[kind]?.second else null,
                needs = if (ch == 'l') reasons[line.first] else null,
            )
        }
    }

    /**
     * This getter has no backing field. Each access builds all maps and services anew, reads
     * VANTAGE_CONNECTORS_COUNTRY again and takes fresh times from the clock. Repeated reads
     * therefore give different objects whose times move forward, and can is run again for every
     * service on every read. The getter does not check on, so it returns data whether or not the
     * sample variable is set.
     */
    val overview: BoxConnectors.Overview
        get() {
            // The three services shown as connected, keyed by kind. Their leading arguments run in
            // the order the rebuild below reads back: kind, name, connected, family and mode, then
            // the named fields. lastChecked is epoch milliseconds as a Double, so now - 4 * 60_000
            // is four minutes ago. lastChange is text from iso, and 26 * 60.0 = 1,560 minutes, or
            // 26 hours, for xero. These family strings do not feed can, which takes its family
            // from canTools. An entry whose key is not in guides never appears.
            val live = mapOf(
                "stripe" to BoxConnectors.Service(
                    "stripe", "Stripe", true, "money", "live",
                    account = "Current Goods Pty Ltd", health = "ok",
                    lastChecked = now - 4 * 60_000, lastChange = iso(38.0),
                ),
                "xero" to BoxConnectors.Service(
                    "xero", "Xero", true, "books", null,
                    account = "Current Goods", health = "sign-in",
                    lastChecked = now - 6 * 60_000, lastChange = iso(26 * 60.0),
                    trouble = "Xero stopped accepting the key yesterday. Make a new client secret in Xero, then Replace key.",
                ),
                "klaviyo" to BoxConnectors.Service(
                    "klaviyo", "Klaviyo", true, "email", null,
                    account = null, health = "ok", lastChecked = now - 5 * 60_000,
                    lastChange = iso(180.0),
                ),
            )
            // Two-letter market codes per kind. A kind without an entry gets null from markets[k],
            // not an empty list. "xendit" is the only kind with two codes. Nothing in this getter
            // compares these codes with country, and both are passed on as they are. Adding a kind
            // here has no effect unless guides also has that key, since the loop below only visits
            // guides keys.
            val markets = mapOf(
                "stripe" to listOf("AU"),
                "gocardless" to listOf("AU"),
                "revolut" to listOf("AU"),
                "square" to listOf("AU"),
                "afterpay" to listOf("AU"),
                "myob" to listOf("AU"),
                "squareappointments" to listOf("AU"),
                "servicem8" to listOf("AU"),
                "xendit" to listOf("ID", "PH"),
            )
            // Defaults to "AU" when the variable is unset. Any other value is passed to
            // Overview.country unchanged and unchecked. Unlike the three flags at the top, this
            // variable is read again on every access of overview, so changing it takes effect on
            // the next read.
            val country = System.getenv("VANTAGE_CONNECTORS_COUNTRY") ?: "AU"
            // Builds one service per guides key, in ascending string order, so the list is ordered
            // by kind, not by display name or connected state. A key found in live keeps that
            // entry. Any other key becomes a placeholder with connected false, whose name comes
            // from its guide or, when the guide gives none, from the key itself. guides is
            // consulted twice per key: once for the key set and once for the name.
            val all = BoxConnectors.guides.keys.sorted().map { k ->
                val s = live[k] ?: BoxConnectors.Service(k, BoxConnectors.guides[k]?.name ?: k, false)
                // Copies every field of s positionally and then sets markets and can from the
                // tables. Both therefore always come from markets and can, never from live or the
                // placeholder. With bare set, every service gets can = null. Otherwise can(k)
                // gives the decoded list, or null for a kind missing from canTools. startOpen
                // plays no part in building these services.
                BoxConnectors.Service(
                    s.kind, s.name, s.connected, s.family, s.mode, s.account, s.health,
                    s.lastChecked, s.lastChange, s.trouble, markets[k],
                    can = if (bare) null else can(k),
                )
            }
            // storeConnected is always true here, whatever startOpen holds. The store's name and
            // address and sweepMinutes are fixed values.
            return BoxConnectors.Overview(
                storeConnected = true,
                storeName = "Current Goods",
                storeAddress = "https://currentgoods.store",
                services = all,
                sweepMinutes = 15.0,
                country = country,
            )
        }

    /** Sample payments; only Stripe has any. */
    fun payments(kind: String): BoxConnectors.Payments? {
        // Any kind other than "stripe" returns null. The today and week figures are maps keyed by
        // currency code and are set directly, not summed. The two paid rows add to 189.00 + 64.50
        // = 253.50, not 1284.50, so editing the list leaves the totals unchanged. Each row's time
        // comes from iso at call time, so the five rows keep their gaps from each other while
        // moving with the clock.
        if (kind != "stripe") return null
        // waiting and failed are fixed counts. They are not counted from payments, which holds four
        // payments that are not refunds and one that is. The list runs newest first, from
        // 38 minutes to 1200 minutes (20 hours) back. It covers each status: paid, waiting, failed
        // and refunded. All amounts are in AUD, matching the today and week totals.
        return BoxConnectors.Payments(
            today = mapOf("AUD" to 1284.50),
            week = mapOf("AUD" to 9640.00),
            waiting = 1,
            failed = 1,
            payments = listOf(
                BoxConnectors.Payment("pi_1", 189.00, "AUD", "paid", iso(38.0), "Priya Raman", null),
                BoxConnectors.Payment("pi_2", 64.50, "AUD", "paid", iso(95.0), "Tom Becker", null),
                BoxConnectors.Payment("pi_3", 412.00, "AUD", "waiting", iso(140.0), "Harbour Café", null),
                BoxConnectors.Payment("pi_4", 29.00, "AUD", "failed", iso(300.0), "Lena Ford", null),
                BoxConnectors.Payment("pi_5", 120.00, "AUD", "refunded", iso(1200.0), "Sam Oduya", null),
            ),
        )
    }

    /**
     * Canned detail for "xero" and "klaviyo" only; every other kind gets null. The arguments are
     * positional: two strings, a list of label and value pairs, a list of ViewRow, a single word,
     * a message and a final null. The xero entry passes an empty row list with a message about the
     * key, in line with its "sign-in" health in overview. The first klaviyo row uses iso(180.0),
     * the same three hours back as klaviyo's lastChange. In "\$4,210" the backslash stops Kotlin
     * templating, so the text holds a literal dollar sign.
     */
    fun view(kind: String): BoxConnectors.ServiceView? = when (kind) {
        "xero" -> BoxConnectors.ServiceView(
            "\$4,210", "owed to you",
            listOf("Owed to you" to "\$4,210", "You owe" to "\$1,380"),
            emptyList(), "change",
            "Nothing new since the key stopped working.", null,
        )
        "klaviyo" -> BoxConnectors.ServiceView(
            "41%", "opened",
            listOf("Sent this week" to "3,180", "Opened" to "41%", "Clicked" to "6.2%"),
            listOf(
                BoxConnectors.ViewRow("c1", "Spring range is in", "1,060 people", iso(180.0), "Sent", "good", null, null),
                BoxConnectors.ViewRow("c2", "Back in stock: the house blend", "Draft", iso(1800.0), "Draft", null, null, null),
            ),
            "campaign",
            "No campaigns yet.", null,
        )
        else -> null
    }

}
