/*
 * Holds fixed catalogue tables keyed by a tool's kind string (sections, the order tools are
 * offered in, short and long descriptions, per-ability examples and icons, the page each kind
 * appears on, and country names), plus functions that combine those tables with a service reported
 * by BoxConnectors. Each lookup prefers what the service itself carries, then falls back to these
 * tables, then to BoxConnectors.guides or a fixed default such as "other", "Other", 999 or an
 * empty string. category and rank both search the order map: category yields a section id that
 * categoryName turns into a heading, and rank yields a position within that section. works and
 * more split a service's abilities by their here flag and their "later" state. sentence condenses
 * a whole overview into one status line. There is no mutable state: every table is a read-only map
 * or list built once when the object is first used, so callers may read them in any order.
 */
package au.ixterio.vantage.pages

/**
 * Everything this shell can describe without asking the box.
 *
 * The box decides what is connected. What a tool is and the plain words for
 * the things it can do are kept here, so there is something to say even when
 * the box has nothing.
 *
 * Where a Service carries its own words, those win.
 */
object ToolLibrary {

    /** The sections the catalogue is drawn in, in the order they read. */
    val cats: List<Triple<String, String, String>> = listOf(
        Triple(
            "getpaid",
            "Get paid",
            "Take payments from your customers: cards, pay links, direct debits and buy now, pay later."
        ),
        Triple(
            "accounts",
            "Accounts and cards",
            "Where the business keeps its money: balances, company cards, sending and receiving."
        ),
        Triple(
            "sell",
            "Sell",
            "Your online store and your till, with every order in one place."
        ),
        Triple(
            "books",
            "Books and tax",
            "Who owes you, what you owe, and what is in the bank."
        ),
        Triple(
            "bookings",
            "Bookings",
            "Appointments, jobs and stays, all in your Calendar."
        ),
        Triple(
            "staff",
            "Staff",
            "Who is working and when."
        ),
        Triple(
            "reach",
            "Reach customers",
            "Email campaigns, ads, texts and WhatsApp."
        ),
        Triple(
            "site",
            "Website and files",
            "Your visitors, your website and your shared files."
        ),
        Triple(
            "agents",
            "Agents",
            "Agents you already run somewhere else."
        ),
    )

    /** The section each kind belongs to, in the order it is offered. */
    val order: Map<String, List<String>> = mapOf(
        "getpaid" to listOf(
            "stripe",
            "square",
            "paypal",
            "afterpay",
            "gocardless",
            "revolut",
            "xendit"
        ),
        "accounts" to listOf(
            "airwallex",
            "revolutcards",
            "wise",
            "up",
            "basiq"
        ),
        "sell" to listOf(
            "shopify",
            "woocommerce",
            "wix",
            "squarespace",
            "lightspeed"
        ),
        "books" to listOf(
            "xero",
            "myob",
            "quickbooks"
        ),
        "bookings" to listOf(
            "googlecalendar",
            "calendly",
            "squareappointments",
            "cliniko",
            "servicem8",
            "hostaway"
        ),
        "staff" to listOf(
            "deputy"
        ),
        "reach" to listOf(
            "klaviyo",
            "mailchimp",
            "meta",
            "clicksend",
            "whatsapp",
            "resend"
        ),
        "site" to listOf(
            "analytics",
            "vercel",
            "supabase",
            "googledrive"
        ),
        "agents" to listOf(
            "openclaw"
        ),
    )

    /** For each kind, one plain sentence and then a longer description. */
    val about: Map<String, Pair<String, String>> = mapOf(
        "afterpay" to (
                "Buy now, pay later for your customers." to
                        "Afterpay lets a customer take the goods now and pay in four parts, while you are paid up front. Connect it to see each Afterpay order beside your other payments."
                ),
        "airwallex" to (
                "A business account in many currencies, with company cards." to
                        "Airwallex holds your money in several currencies, gives you local bank details to be paid in each, and issues company cards. Connect it to see and control every card from your Money page: freeze one, change its limit, make a new one, see what each has spent."
                ),
        "analytics" to (
                "Your website's visitors." to
                        "Google Analytics counts the people visiting your website. Connect it to see visitors today and this week, where they came from and what they read."
                ),
        "basiq" to (
                "Your accounts at CommBank, NAB, ANZ, Westpac and 170 more, read only." to
                        "Basiq links the business accounts you already have at the big banks and most others through open banking. Connect it, link your banks once on their own pages, and every balance and transaction shows on your Money page, with your BSB to give to people paying you."
                ),
        "calendly" to (
                "Online bookings." to
                        "Calendly lets customers pick a time with you from a link. Connect it to see the bookings coming up in your Calendar."
                ),
        "clicksend" to (
                "Text messages to customers." to
                        "ClickSend sends text messages in bulk. Connect it to see how many went out, how many replied and how many failed."
                ),
        "cliniko" to (
                "Clinic appointments." to
                        "Cliniko runs a clinic's diary and patient invoices. Connect it to see the appointments coming up in your Calendar."
                ),
        "deputy" to (
                "Rosters and hours." to
                        "Deputy is where you roster staff and they clock on. Connect it to see who is working today and this week."
                ),
        "gocardless" to (
                "Direct debits from your customers' bank accounts." to
                        "GoCardless collects regular payments straight from a customer's bank account, which suits memberships and retainers. Connect it to see each debit and which ones failed."
                ),
        "googlecalendar" to (
                "Your Google calendar, in your Calendar." to
                        "Google Calendar holds your appointments. Connect it and the next two weeks show in your Calendar, where you can make a booking, move it or cancel it."
                ),
        "googledrive" to (
                "One shared Google Drive folder." to
                        "Google Drive keeps your files. Connect one shared folder to see what is in it and what changed this week."
                ),
        "hostaway" to (
                "Guest stays." to
                        "Hostaway manages short-stay bookings across the booking sites. Connect it to see who is arriving today and over the next two weeks."
                ),
        "klaviyo" to (
                "Email campaigns and lists." to
                        "Klaviyo sends your marketing email and keeps your lists. Connect it to see your latest campaigns and how many people are on each list."
                ),
        "lightspeed" to (
                "Sales at the counter." to
                        "Lightspeed is a till for retail and hospitality. Connect it to see each sale and the day's takings."
                ),
        "mailchimp" to (
                "Email campaigns and lists." to
                        "Mailchimp sends your marketing email and keeps your lists. Connect it to see your campaigns, your lists and how each campaign did."
                ),
        "meta" to (
                "Facebook and Instagram ads." to
                        "Meta Ads runs your ads on Facebook and Instagram. Connect it to see what you spent, the sales the ads brought in and which campaigns are running."
                ),
        "myob" to (
                "Your accounts: invoices, bills and the bank." to
                        "MYOB is accounting software used widely in Australia. It will show who owes you, the bills to pay and what is in the bank. It cannot be connected yet: MYOB only lets in apps it has registered, and that is not finished."
                ),
        "openclaw" to (
                "Your own OpenClaw agents." to
                        "OpenClaw runs agents on your own machine. Connect it to list them under Agents."
                ),
        "paypal" to (
                "PayPal payments from your customers." to
                        "PayPal lets customers pay from their PayPal balance or a card. Connect it to see each PayPal payment and refund from the last 30 days beside your other payments."
                ),
        "quickbooks" to (
                "Your accounts: invoices, bills and the bank." to
                        "QuickBooks is where your bookkeeping lives. Connect it to see who owes you, what is overdue, the bills you have to pay and what is in the bank."
                ),
        "resend" to (
                "Emails your business sends." to
                        "Resend delivers the emails your website and systems send, like receipts and confirmations. Connect it to see what went out, what bounced and what was marked as spam."
                ),
        "revolut" to (
                "Card and Revolut Pay payments." to
                        "Revolut's merchant side takes card and Revolut Pay payments online. Connect it to see each payment and send a pay link. Your Revolut accounts and cards connect separately, as Revolut Business."
                ),
        "revolutcards" to (
                "Revolut business accounts and company cards." to
                        "Revolut Business holds your money across currency accounts and issues cards for you and your team. Connect it to see and control every card from your Money page, with what each has spent."
                ),
        "servicem8" to (
                "Jobs and quotes for trades." to
                        "ServiceM8 schedules jobs and quotes for trades and services. Connect it to see the jobs booked in."
                ),
        "shopify" to (
                "Your online store." to
                        "Shopify runs your online store: products, checkout and orders. Connect it to see each new order beside the rest of your sales."
                ),
        "square" to (
                "Payments at the counter and online." to
                        "Square is a till and card reader for shops, cafes and stalls, with online payments as well. Connect it to see each sale as it happens beside the rest of your money."
                ),
        "squareappointments" to (
                "Bookings taken through Square." to
                        "Square Appointments is the booking side of Square. Connect it to see the appointments coming up in your Calendar."
                ),
        "squarespace" to (
                "Your Squarespace store." to
                        "Squarespace runs your website and its store. Connect it to see each new order beside the rest of your sales."
                ),
        "stripe" to (
                "Card payments online, pay links and subscriptions." to
                        "Stripe takes card payments on your website, by link and on a subscription, and pays what you earn into your bank. Connect it and every payment, refund, dispute and payout shows on your Money page, where you can refund a customer, send a pay link, answer a dispute or start a payout yourself."
                ),
        "supabase" to (
                "Your databases." to
                        "Supabase runs the database behind an app or website. Connect it to see each project and whether it is healthy."
                ),
        "up" to (
                "Your own Up accounts: balances and transactions." to
                        "Up is an Australian bank for your own spending and saver accounts, read with a token you make in the Up app. Connect it to see each balance and every transaction from the last 30 days on your Money page; nothing can be sent from here."
                ),
        "vercel" to (
                "Your websites." to
                        "Vercel hosts websites. Connect it to see each update to your site and any that failed."
                ),
        "whatsapp" to (
                "Your WhatsApp Business number." to
                        "WhatsApp Business is your business's own WhatsApp number. Connect it to use the message templates WhatsApp has approved for you."
                ),
        "wise" to (
                "A business account in many currencies, for paying people here and overseas." to
                        "Wise holds your money in several currencies and gives you local bank details to be paid in each. Connect it to see each balance, every transaction and your bank details on your Money page, and to pay your saved payees from it."
                ),
        "wix" to (
                "Your Wix store." to
                        "Wix runs your website and its store. Connect it to see each new order beside the rest of your sales."
                ),
        "woocommerce" to (
                "Your WordPress store." to
                        "WooCommerce is the store built into a WordPress site. Connect it to see each new order beside the rest of your sales."
                ),
        "xendit" to (
                "QRIS and e-wallet payments in Indonesia and the Philippines." to
                        "Xendit takes the ways people pay in Indonesia and the Philippines: QRIS, e-wallets, bank transfers and cards. Connect it to see each payment as it comes in."
                ),
        "xero" to (
                "Your accounts: invoices, bills and the bank." to
                        "Xero is where your bookkeeping lives. Connect it to see who owes you, what is overdue, the bills you have to pay and what is in the bank, without opening Xero."
                ),
    )

    /** An example for each ability, so a person can see the shape of what it does. */
    val examples: Map<String, String> = mapOf(
        "payments" to "Priya paid $189 for her order",
        "refunds" to "Refund Tom's $64.50 from Tuesday",
        "paylinks" to "Send Harbour Café a link for $412",
        "subscriptions" to "Lena's $29 a month, next on the 3rd",
        "disputes" to "Answer the bank on a $120 dispute",
        "payouts" to "$2,140 landed in your bank on Friday",
        "payout_now" to "Pay out $800 today instead of waiting",
        "balance" to "$1,284.50 ready to use",
        "currencies" to "$1,284 and US$250, side by side",
        "transactions" to "Every charge, fee and transfer in one list",
        "bank_details" to "A BSB and account number to give a customer",
        "send" to "Pay a supplier's invoice from here",
        "move" to "Shift $500 from one account to another",
        "cards" to "The Supabase card ending 4242",
        "card_spend" to "The Vercel card spent US$47.80 this month",
        "card_controls" to "Freeze a lost card, cap one at $300 a month",
        "card_new" to "A new card for a new subscription",
        "card_number" to "Show the number to pay online",
        "orders" to "Order #1050, two candles, $64",
        "products" to "12 left of the linen throw",
        "customers" to "Priya has ordered 4 times",
        "order_refund" to "Refund order #1049",
        "order_sent" to "Mark #1050 as posted",
        "invoices" to "ACME owes $4,210, 9 days late",
        "bills" to "$1,380 to pay by Friday",
        "bank" to "$12,400 in the business account",
        "invoice_new" to "Invoice Harbour Café $412",
        "bookings" to "Sam, haircut, Thursday 2 pm",
        "free" to "Free on Friday after 3",
        "book" to "Book Lena in for Tuesday 10 am",
        "rebook" to "Move Sam to Friday",
        "roster" to "Mia and Jo are on today",
        "hours" to "Jo worked 31 hours this week",
        "leave" to "Mia is away next Monday",
        "campaigns" to "Spring sale went to 2,140 people",
        "lists" to "Newsletter: 2,140 people",
        "results" to "41% opened, 6% clicked",
        "campaign_send" to "Send the November offer",
        "ad_spend" to "$212 spent this week",
        "ad_results" to "$1,960 in sales from ads",
        "ad_campaigns" to "Spring sale, running",
        "ad_pause" to "Pause the one that isn't working",
        "mail_sent" to "38 emails went out today",
        "mail_send" to "Reply from hello@yourshop",
        "mail_receive" to "Replies land in Inbox",
        "msg_counts" to "120 texts sent, 14 replies",
        "msg_send" to "Text a reminder for tomorrow",
        "msg_receive" to "Replies land in Inbox",
        "msg_templates" to "Your approved booking reminder",
        "file_list" to "What is in the shared folder",
        "file_read" to "Open the price list",
        "file_save" to "Save a quote as a PDF",
        "site_up" to "Your site is up",
        "site_releases" to "An update went live at 4:12 pm",
        "site_usage" to "How much of the plan is used",
        "visits" to "312 visitors today",
        "visit_sources" to "Most came from Instagram",
        "visit_pages" to "The pricing page was read most",
        "agent_list" to "Your three agents",
        "agent_talk" to "Ask the bookkeeper agent a question",
    )

    /** The page each kind shows up on. */
    val pageOf: Map<String, String> = mapOf(
        "afterpay" to "Money",
        "airwallex" to "Money",
        "analytics" to "Visitors",
        "basiq" to "Money",
        "calendly" to "Calendar",
        "clicksend" to "Messages",
        "cliniko" to "Calendar",
        "deputy" to "Staff",
        "gocardless" to "Money",
        "googlecalendar" to "Calendar",
        "googledrive" to "Files",
        "hostaway" to "Calendar",
        "klaviyo" to "Marketing",
        "lightspeed" to "Sales",
        "mailchimp" to "Marketing",
        "meta" to "Ads",
        "myob" to "Books",
        "openclaw" to "Agents",
        "paypal" to "Money",
        "quickbooks" to "Books",
        "resend" to "Email",
        "revolut" to "Money",
        "revolutcards" to "Money",
        "servicem8" to "Calendar",
        "shopify" to "Sales",
        "square" to "Money",
        "squareappointments" to "Calendar",
        "squarespace" to "Sales",
        "stripe" to "Money",
        "supabase" to "Website",
        "up" to "Money",
        "vercel" to "Website",
        "whatsapp" to "Messages",
        "wise" to "Money",
        "wix" to "Sales",
        "woocommerce" to "Sales",
        "xendit" to "Money",
        "xero" to "Books",
    )

    /** A symbol name for each ability. */
    val icons: Map<String, String> = mapOf(
        "payments" to "arrow.down.to.line",
        "refunds" to "arrow.uturn.backward",
        "paylinks" to "link",
        "subscriptions" to "repeat",
        "disputes" to "exclamationmark.shield",
        "payouts" to "building.columns",
        "payout_now" to "bolt",
        "balance" to "banknote",
        "currencies" to "dollarsign.circle",
        "transactions" to "list.bullet",
        "bank_details" to "building.2",
        "send" to "paperplane",
        "move" to "arrow.left.arrow.right",
        "cards" to "creditcard",
        "card_spend" to "cart",
        "card_controls" to "snowflake",
        "card_new" to "plus",
        "card_number" to "eye",
        "orders" to "bag",
        "products" to "shippingbox",
        "customers" to "person.2",
        "order_refund" to "arrow.uturn.backward",
        "order_sent" to "paperplane",
        "invoices" to "doc.text",
        "bills" to "doc.plaintext",
        "bank" to "building.columns",
        "invoice_new" to "doc.badge.plus",
        "bookings" to "calendar",
        "free" to "calendar.badge.clock",
        "book" to "calendar.badge.plus",
        "rebook" to "arrow.triangle.2.circlepath",
        "roster" to "person.2",
        "hours" to "clock",
        "leave" to "airplane",
        "campaigns" to "envelope",
        "lists" to "person.3",
        "results" to "chart.bar",
        "campaign_send" to "paperplane",
        "ad_spend" to "dollarsign.circle",
        "ad_results" to "chart.line.uptrend.xyaxis",
        "ad_campaigns" to "megaphone",
        "ad_pause" to "pause",
        "mail_sent" to "envelope",
        "mail_send" to "paperplane",
        "mail_receive" to "tray.and.arrow.down",
        "msg_counts" to "bubble.left",
        "msg_send" to "paperplane",
        "msg_receive" to "tray.and.arrow.down",
        "msg_templates" to "doc.text",
        "file_list" to "folder",
        "file_read" to "doc.text",
        "file_save" to "square.and.arrow.down",
        "site_up" to "waveform.path.ecg",
        "site_releases" to "arrow.up.circle",
        "site_usage" to "gauge",
        "visits" to "eye",
        "visit_sources" to "safari",
        "visit_pages" to "doc.text",
        "agent_list" to "person.crop.square",
        "agent_talk" to "bubble.left.and.bubble.right",
    )

    /** Plain names for country codes. */
    val places: Map<String, String> = mapOf(
        "AU" to "Australia",
        "ID" to "Indonesia",
        "PH" to "the Philippines",
        "SA" to "Saudi Arabia",
    )

    /** Which section a service is filed under: what the box says, else where this shell expects it. */
    fun category(sv: BoxConnectors.Service): String =
        sv.category ?: order.entries.firstOrNull { it.value.contains(sv.kind) }?.key ?: "other"

    /**
     * Turns a section id into its heading by matching the first element of each entry in cats and
     * returning the second, e.g. "books" gives "Books and tax". Any id that is not in cats gives
     * "Other". This includes the "other" that category() returns for a kind found in no section,
     * and any category string the box sends that this catalogue lacks. A scan of the nine-entry
     * list is enough here, and no separate map has to be kept in step with cats.
     */
    fun categoryName(id: String): String = cats.firstOrNull { it.first == id }?.second ?: "Other"

    /** The one plain sentence for a service: its own words, else ours, else the guide's. */
    fun line(sv: BoxConnectors.Service): String = sv.about?.firstOrNull()
        ?: about[sv.kind]?.first
        ?: BoxConnectors.guides[sv.kind]?.gives
        ?: ""

    /** More than one line where we have the words. */
    fun full(sv: BoxConnectors.Service): String = sv.about?.getOrNull(1)
        ?: about[sv.kind]?.second
        ?: line(sv)

    /** The order a tool is offered in within its section. Unknown kinds last. */
    fun rank(kind: String): Int = order.values.firstNotNullOfOrNull { list ->
        list.indexOf(kind).takeIf { it >= 0 }
    } ?: 999

    /** What is available here behind this service. */
    fun works(sv: BoxConnectors.Service): List<BoxConnectors.Can> = (sv.can ?: emptyList()).filter { it.here }

    /** What is known about but not open yet. */
    fun more(sv: BoxConnectors.Service): List<BoxConnectors.Can> = (sv.can ?: emptyList()).filter { it.state == "later" }

    /** How many tools are connected and which of them need attention, in one sentence. */
    fun sentence(o: BoxConnectors.Overview): String {
        // Only connected services take part. A disconnected service is left out of both the count
        // and the list of problems, however bad its health field looks.
        val on = o.services.filter { it.connected }
        // A connected service counts as needing attention when its health is present and is
        // anything other than "ok", or when trouble is non-null. A missing health is read as "ok".
        // For example, health null with trouble null is fine; health "ok" with trouble set is bad;
        // health "down" with trouble null is bad. The order of the services in o.services carries
        // through into bad, and that order is used when names are listed.
        val bad = on.filterNot { (it.health ?: "ok") == "ok" && it.trouble == null }
        // The store is counted as one extra connection when storeConnected is true, but it is not
        // a Service and so never appears in bad. It can raise the count but can never be named as
        // needing attention. Example: two connected services plus the store gives n = 3.
        val n = on.size + if (o.storeConnected) 1 else 0
        // n is zero only when no service is connected and the store is not connected either. Since
        // bad is built from on, it is empty at this point too, so returning early loses nothing.
        if (n == 0) return "Nothing is connected yet. Pick a tool to see what it does."
        // Every later sentence starts with this same prefix, so the count reads the same whatever
        // follows it, e.g. "3 connected".
        val count = "$n connected"
        // With no problems the result is a single clause, e.g. three connections all healthy gives
        // "3 connected, all working."
        if (bad.isEmpty()) return "$count, all working."
        // With exactly one problem, the wording depends on what is wrong, so the service's name
        // can be given with a specific reason. Two or more problems drop the reasons and just list
        // names, further down.
        if (bad.size == 1) {
            // bad is non-empty and has one element here, so first() cannot throw.
            val t = bad.first()
            // A null health is mapped to "ok" again. That value matches none of the three cases
            // below, so a service that is bad only because trouble is set falls through to the
            // general wording after this when. So does any health string other than "down",
            // "waiting" or "sign-in". Each case returns directly, which is why the when is used as
            // a statement and not as a value.
            when (t.health ?: "ok") {
                "down" -> return "$count. Your box can't reach ${t.name} just now."
                "waiting" -> return "$count. ${t.name} is waiting for you to approve it there."
                "sign-in" -> {
                    // For health "sign-in", signedIn decides between two messages. A service that
                    // was signed in before is asked to sign in again; one that was not is asked
                    // for a new key. For example, with name Xero and signedIn true, the result is
                    // "3 connected. Xero needs signing in again."
                    val tail = if (t.signedIn) "needs signing in again" else "needs a new key"
                    // The tail is chosen above, so both sign-in cases share one sentence shape:
                    // the count, the service name, then the action ending in a full stop.
                    return "$count. ${t.name} $tail."
                }
            }
            // This is reached when the single bad service has no specific case above: health
            // missing or "ok" but trouble set, or a health value other than "down", "waiting" or
            // "sign-in". Example: two connected, Vercel with trouble set, gives "2 connected.
            // Vercel needs you."
            return "$count. ${t.name} needs you."
        }
        // With two or more problems, every name but the last is joined with commas and the last is
        // added after "and". bad keeps the order of o.services. Three bad services A, B and C
        // among four connections give "4 connected. A, B and C need you." With exactly two,
        // dropLast leaves one name, so the result is "A and B need you." with no comma. Health
        // details are not mentioned in this case.
        return "$count. ${bad.dropLast(1).joinToString(", ") { it.name }} and ${bad.last().name} need you."
    }
}
