/*
 * Serves a fixed, in-memory set of accounts and conversations in the Messages page's own data
 * types, switched on and off by an environment variable. Each seed pairs a conversation's list row
 * with its full message thread, and the seeds are built once on first use. build reads them to
 * count unread per account and to filter conversations by the enabled apps and an optional app or
 * account. thread and reply swap in updated seeds, so later listings show the new read state, last
 * message and count. connectInfo and connect answer the account-adding flow with JSON objects, and
 * the variable is read again on every call.
 */
package au.ixterio.vantage.pages

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Preview data for the Messages page.
 *
 * While `VANTAGE_MESSAGES_SAMPLE` is set, the page is built from here: connected app accounts,
 * unread counts and conversations across SMS, webchat, Telegram, Slack, Teams and iMessage, with
 * some conversations carrying a draft reply and a summary of what the sender wants. The variable
 * may list apps, separated by commas, to show only those. Replies are kept in memory. With the
 * variable unset, every call here returns null.
 */
object MessagesSample {
    /**
     * App keys the sample can show: whatever Messages.live holds plus "imessage"; `only` keeps
     * just names found here, and when it falls back, apps are listed in this order.
     */
    private val all = Messages.live + "imessage"

    /**
     * The last argument is an unread count, but build ignores it and counts unread seeds itself,
     * so these numbers never reach the page.
     */
    private val accounts: List<MsgAccount> = listOf(
        MsgAccount("sms-1", "sms", "0491 570 156", "ok", null, 2),
        MsgAccount("web-1", "web", "brightdesk.example", "ok", null, 1),
        MsgAccount("tg-1", "telegram", "@SampleDeskBot", "ok", null, 0),
        MsgAccount("slack-1", "slack", "Harbour Dental", "ok", null, 1),
        MsgAccount("slack-2", "slack", "Riverside Physio", "ok", null, 0),
        MsgAccount(
            "teams-1",
            "teams",
            "Brightdesk",
            "sign-in",
            "Microsoft asked for a new sign-in. Connect Teams again.",
            0,
        ),
        MsgAccount("im-1", "imessage", "This Mac", "ok", null, 0),
    )

    /**
     * Embed line for the website chat, returned by both connectInfo and connect so the two steps
     * show the same snippet.
     */
    private const val SCRIPT =
        "<script src=\"https://door.brightdesk.example/hooks/sample/chat/widget.js?k=YOUR_SITE_KEY\" async></script>"

    /**
     * Epoch milliseconds `min` minutes before now, e.g. ago(90) is now minus 5,400,000; called
     * while the seeds are built, so times are fixed at first use and do not move with later
     * requests.
     */
    private fun ago(min: Long) = System.currentTimeMillis() - min * 60_000

    /**
     * `by` is set only on our own messages, and `from` only on messages in the group chat, where
     * it names which member sent each one.
     */
    private fun message(
        id: String,
        who: String,
        minAgo: Long,
        text: String,
        by: String? = null,
        from: String? = null,
    ) = MsgMessage(id, who, ago(minAgo), text, by, from = from)

    /**
     * Derives the list row from the thread: the last message becomes the preview, the message
     * count is the list size, and the flag after `unread` is true exactly when the last message
     * came from them.
     */
    private fun conv(
        id: String,
        app: String,
        account: String,
        name: String?,
        handle: String,
        unread: Boolean,
        msgs: List<MsgMessage>,
        group: Boolean,
        want: String? = null,
        summary: String? = null,
        draft: String? = null,
    ): Seed {
        // last() throws on an empty list, so every seed needs at least one message.
        val last = msgs.last()
        return Seed(
            MsgConversation(
                id, app, account, MsgPerson(name, handle),
                MsgLast(last.at, last.text, last.who, last.from),
                unread, last.who == "them", msgs.size, group, want, summary, draft,
            ),
            msgs,
        )
    }

    /** On while `VANTAGE_MESSAGES_SAMPLE` is set. */
    val on get() = System.getenv("VANTAGE_MESSAGES_SAMPLE") != null

    /** The apps the variable names, or all of them when it names none of ours. */
    private val only: List<String>
        get() {
            // Read on every access rather than cached, so changing the variable changes which apps
            // show without rebuilding anything.
            val raw = System.getenv("VANTAGE_MESSAGES_SAMPLE")
            return if (raw != null) {
                // Entries are trimmed and unknown names dropped, e.g. "imessage, foo" gives
                // [imessage]; if nothing survives, e.g. "foo", every app in `all` is shown.
                raw.split(",").map { it.trim() }.filter { it in all }.takeIf { it.isNotEmpty() } ?: all
            } else {
                all
            }
        }

    /**
     * Both parts are read-only, so any change replaces the whole entry in `seeds`.
     */
    private class Seed(val conversation: MsgConversation, val messages: List<MsgMessage>)

    /**
     * Built once on first access and kept for the life of the process; the list is mutable so
     * thread and reply can replace entries by index.
     */
    private val seeds: MutableList<Seed> by lazy {
        /**
         * Order here does not set display order, since build passes the conversations through
         * Messages.ordered before filtering.
         */
        mutableListOf(
            conv("i1", "imessage", "im-1", "Doc", "+61491570157", false, listOf(
                message("i1a", "them", 1520, "Did the caf\u00e9 demo box go out today?"),
                message("i1b", "us", 1518, "Yes, couriered this morning.", by = "you"),
                message("i1c", "us", 1517, "Should land by Friday.", by = "you"),
                message("i1d", "them", 40, "Great. They called, they want the bookings page too."),
                message("i1e", "them", 39, "Can we show it on Monday?"),
                message("i1f", "us", 36, "Monday works. I'll set it up on their box tonight.", by = "you"),
                message("i1g", "them", 8, "Perfect, thanks!"),
                message("i1h", "us", 6, "Talk Monday.", by = "you"),
            ), false),
            conv("c8", "imessage", "im-1", "Kitchen crew", "chat491570", true, listOf(
                message("c8a", "them", 48, "Morning! Fryer's fixed, the tech came at 7.", from = "Liam Walsh"),
                message("c8b", "them", 47, "Brioche delivery is here too.", from = "Liam Walsh"),
                message("c8c", "us", 40, "Legends, thank you both.", by = "you"),
                message("c8d", "them", 22, "I'm on the floor from 11 if anyone needs a break.", from = "+61491570158"),
                message("c8e", "them", 16, "We're nearly out of oat milk.", from = "Sofia Romano"),
                message("c8f", "them", 14, "Can someone grab more oat milk on the way in?", from = "Sofia Romano"),
            ), true, want = "needs someone to grab more oat milk",
                summary = "Sofia says the oat milk is nearly out and asks if someone can grab more on the way in.",
                draft = "On it, I'll grab two cartons on the way in."),
            conv("c1", "sms", "sms-1", "Priya Nair", "+61491570006", true, listOf(
                message("c1a", "them", 1560, "Hi, it's Priya. Could we book a table for eight this Thursday at 7?"),
                message("c1b", "us", 1557, "Hi Priya, thanks for getting in touch. Thursday at 7 for eight is free.", by = "auto"),
                message("c1c", "us", 1500, "I've put it under Priya, by the window. See you Thursday!", by = "you"),
                message("c1d", "them", 9, "Amazing, thank you."),
                message("c1e", "them", 6, "Lovely. Is it ok if we bring a birthday cake? It's my partner's 40th."),
            ), false, want = "asks if they can bring a birthday cake on Thursday",
                summary = "Priya booked a table for eight on Thursday at 7 and asks if they can bring a cake for her partner's 40th.",
                draft = "Of course, Priya! Bring it along and we'll keep it in the fridge until you're ready for candles."),
            conv("c2", "telegram", "tg-1", "Tom Fletcher", "@tomfletch", true, listOf(
                message("c2a", "them", 180, "Hi! Can you do 25 burgers for an office lunch this Friday at 12:30?"),
                message("c2b", "us", 176, "Hi Tom, yes we can. Classic, cheese or a mix?", by = "you"),
                message("c2c", "them", 120, "A mix please, and 5 of them vegetarian."),
                message("c2d", "us", 118, "Done: 10 classic, 10 cheese and 5 veggie, with fries.", by = "you"),
                message("c2e", "them", 25, "Perfect."),
                message("c2f", "them", 23, "Great. Do you deliver to Collingwood, or should we pick up?"),
            ), false, want = "asks if you deliver Friday's 25 burgers to Collingwood",
                summary = "Tom ordered 25 burgers for Friday at 12:30 and asks whether you deliver to Collingwood or he should pick up.",
                draft = "Hi Tom, let me check if we can get to Collingwood by 12:30 Friday and I'll come straight back to you."),
            conv("c3", "web", "web-1", "Megan", "v-4f2a9c", true, listOf(
                message("c3a", "them", 43, "Hi there"),
                message("c3b", "them", 41, "Do you have gluten free buns? My son is coeliac."),
            ), false, want = "asks if you have gluten free buns",
                summary = "Megan asked on the website whether you have gluten free buns, as her son is coeliac.",
                draft = "Hi Megan, I'll check with the kitchen about gluten free buns and how we keep them separate, and get back to you shortly."),
            conv("s1", "sms", "sms-1", "Ann Lee", "+61491570159", true, listOf(
                message("s1a", "them", 52, "Hi, it's Ann from Harbour Dental. The new phone line has been great this week."),
                message("s1b", "us", 47, "Lovely to hear, Ann. Anything you'd like changed?", by = "you"),
                message("s1c", "them", 31, "Could the after-hours message mention our emergency number? Some patients missed it."),
                message("s1d", "them", 12, "Also, can we move Tuesday's check-in to 10 instead of 9?"),
            ), false),
            conv("s2", "sms", "sms-1", "Tom Becker", "+61491570110", true, listOf(
                message("s2a", "them", 190, "Running 15 min late for our 2pm, sorry!"),
            ), false),
            conv("s3", "sms", "sms-1", null, "+61355505432", false, listOf(
                message("s3a", "them", 1500, "Is this the right number for Brightdesk support?"),
                message("s3b", "us", 1490, "It is. How can we help?", by = "auto"),
                message("s3c", "them", 1480, "All sorted now, thank you."),
                message("s3d", "us", 1470, "Great, have a good afternoon.", by = "you"),
            ), false),
            conv("t1", "telegram", "tg-1", "Priya Nair", "@priyanair", false, listOf(
                message("t1a", "them", 300, "Our caf\u00e9's order screen asked for the box address again this morning."),
                message("t1b", "us", 295, "Thanks Priya. It lost the network for a minute; it's back now. Anything still stuck?", by = "you"),
                message("t1c", "them", 280, "All good, orders are coming through."),
                message("t1d", "us", 278, "Perfect. Message here any time.", by = "you"),
            ), false),
            conv("k1", "slack", "slack-1", "Ann Lee", "U04HDENT", true, listOf(
                message("k1a", "them", 70, "Uploaded the new price list to the shared folder, can the quotes use it from Monday?"),
            ), false),
            conv("k2", "slack", "slack-2", "Marcus Webb", "U07RIVER", false, listOf(
                message("k2a", "them", 2900, "Is the booking page live yet?"),
                message("k2b", "us", 2890, "Live now: bookings land in your calendar straight away.", by = "you"),
            ), false),
            conv("m1", "teams", "teams-1", "James Okafor", "partner@accounting.example", false, listOf(
                message("m1a", "them", 4400, "Can you send the setup quote as a PDF for our partners meeting?"),
                message("m1b", "us", 4380, "Sent to your email just now. Happy to join the meeting if that helps.", by = "you"),
            ), false),
        )
    }

    /** The feed the page needs, narrowed to one app or account when given. */
    fun build(app: String? = null, account: String? = null) = MsgListing(
        only.map { a ->
            MsgApp(
                a,
                accounts.filter { it.app == a }.map {
                    // Copies the account but recounts unread from the seeds: for sms-1 that is c1,
                    // s1 and s2 (s3 is read), giving 3 rather than the 2 above, and opening one of
                    // them drops it to 2.
                    MsgAccount(
                        it.id,
                        it.app,
                        it.label,
                        it.health,
                        it.problem,
                        seeds.count { s -> s.conversation.account == it.id && s.conversation.unread },
                    )
                },
            )
        },
        Messages.ordered(seeds.map { it.conversation }).filter { c ->
            c.app in only && (app == null || c.app == app) && (account == null || c.account == account)
        },
    )

    /**
     * Null while the variable is unset; otherwise the same listing build gives for the same app
     * and account.
     */
    fun listing(app: String?, account: String?): MsgListing? = if (on) build(app, account) else null

    /** Open a conversation: mark it read and hand over its messages. */
    fun thread(id: String): MsgThread? {
        if (!on) return null
        // Linear search by conversation id; an unknown id returns null and leaves every seed
        // unchanged.
        val i = seeds.indexOfFirst { it.conversation.id == id }
        if (i < 0) return null
        // Replaces the seed with a copy marked read, so the next build shows the row as read and
        // counts one fewer unread on its account; the messages are untouched.
        seeds[i] = seeds[i].let { Seed(it.conversation.with(unread = false), it.messages) }
        // Reads back from the list, so the returned conversation is the updated one.
        return MsgThread(seeds[i].conversation, seeds[i].messages)
    }

    /** A reply joins the end of the thread. */
    fun reply(id: String, text: String): MsgMessage? {
        // Returns null while sample mode is off, and the thread stays unchanged.
        if (!on) return null
        val i = seeds.indexOfFirst { it.conversation.id == id }
        if (i < 0) return null
        // The id is "r" plus System.nanoTime() and the time is the current clock, so a reply sorts
        // after every seeded message.
        val msg = MsgMessage("r" + System.nanoTime(), "us", System.currentTimeMillis(), text, by = "you")
        seeds[i] = seeds[i].let {
            // The reply becomes the preview, with no `from`, unread and needs are cleared, and
            // count goes up by one so it still matches the new message list, which is a fresh copy
            // with the reply appended.
            Seed(
                it.conversation.with(
                    last = MsgLast(msg.at, msg.text, "us"),
                    unread = false,
                    needs = false,
                    count = it.conversation.count + 1,
                ),
                it.messages + msg,
            )
        }
        // The same message now sitting at the end of the thread is handed back.
        return msg
    }

    /** What Add account asks for this app, already filled in where it can be. */
    fun connectInfo(app: String, ask: Map<String, String> = emptyMap()) = if (!on) null else when (app) {
        "sms" -> buildJsonObject {
            // Three numbers are offered; only the first can show as connected, and only when sms
            // is among the enabled apps.
            put("step", "Pick the number to text from. Replies to it show in the inbox.")
            putJsonArray("numbers") {
                addJsonObject {
                    put("number", "+61491570156")
                    put("label", "0491 570 156")
                    // Follows `only`, so narrowing the variable to other apps makes this number
                    // show as not connected.
                    put("connected", "sms" in only)
                    put("textsIn", "ready")
                }
                addJsonObject {
                    put("number", "+61355501388")
                    put("label", "03 5550 1388")
                    put("connected", false)
                    put("textsIn", "ready")
                }
                addJsonObject {
                    put("number", "+61255504567")
                    put("label", "02 5550 4567")
                    put("connected", false)
                    // The one number whose textsIn value differs from "ready".
                    put("textsIn", "needs-the-door")
                }
            }
        }
        "web" -> buildJsonObject {
            put("step", "Paste this line into your website, just before </body>. A \"Message us\" button appears on every page.")
            putJsonArray("sites") {
                // When web is not enabled the sites array is still sent, but empty.
                if ("web" in only) addJsonObject {
                    put("account", "web-1")
                    put("label", "brightdesk.example")
                    put("site", "brightdesk.example")
                    // The same SCRIPT that connect returns for a new web account.
                    put("script", SCRIPT)
                }
            }
        }
        "telegram" -> buildJsonObject {
            put("text", "In Telegram, open Settings, Telegram Business, Chatbots, and add your bot.")
            put("link", "https://t.me/BotFather")
        }
        "slack" -> buildJsonObject {
            put("link", "https://api.slack.com/apps")
            // SLACK_MANIFEST is parsed on each call and nested as JSON, not as a string; text that
            // isn't valid JSON makes this call throw.
            put("manifest", Json.parseToJsonElement(SLACK_MANIFEST))
        }
        "teams" -> when {
            // Stages are picked by which keys `ask` carries, checked in order: "wait" wins over
            // "tenant", and with neither the reply only says sign-in is by code; any app not
            // matched above gets an empty object.
            ask["wait"] != null -> buildJsonObject {
                put("waiting", true)
                put("every", 5)
            }
            // Asking with a tenant returns a fixed device code and sign-in address, with the same
            // `every` value as the waiting reply.
            ask["tenant"] != null -> buildJsonObject {
                put("waiting", true)
                put("code", "F7QK2MWD")
                put("url", "https://microsoft.com/devicelogin")
                put("every", 5)
            }
            else -> buildJsonObject { put("signIn", "code") }
        }
        else -> buildJsonObject { }
    }

    /** A newly connected account, handed back as the server would. */
    fun connect(app: String, creds: Map<String, String>) = if (!on) null else buildJsonObject {
        // The id is the app plus "-new", so connecting the same app twice gives the same id, and
        // nothing is added to `accounts` or `seeds`, so later listings do not include it.
        putJsonObject("account") {
            put("id", "$app-new")
            put("app", app)
            // Uses the site from creds when present, e.g. for web, otherwise whatever name
            // Messages.name gives for the app.
            put("label", creds["site"] ?: Messages.name(app))
            put("health", "ok")
            put("unread", 0)
        }
        // Only web answers carry the site and embed line; the site falls back to an empty value
        // when creds lacks one.
        if (app == "web") {
            put("site", creds["site"] ?: "")
            put("script", SCRIPT)
        }
    }
}
