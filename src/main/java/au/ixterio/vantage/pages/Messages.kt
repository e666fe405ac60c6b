/*
 * Wraps the message routes of Route in calls that each return a Result. Every call first asks
 * MessagesSample and, when that answers non-null, returns it without touching the network;
 * otherwise it builds the path with the app, account or id percent-encoded, appends the business
 * query, and runCatching turns any thrown error into a failure. Replies arrive as JsonObject and
 * the parse functions turn them into MsgListing, MsgConversation and MsgMessage, filling most
 * missing fields with defaults rather than failing. targetId is shared state that is read on every
 * request, so set it before calling. selfTest checks ordering, defaults and parsing offline.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Messages from the message apps, beside the Inbox's mail: the feed of conversations, one
 * thread, a reply, and connecting or leaving an app. They go to the hub or the box of the
 * business named by [targetId]. With VANTAGE_MESSAGES_SAMPLE set, MessagesSample answers.
 */
object Messages {
    /** The business whose messages are read; blank reads as ixterio. */
    var targetId: String = ""

    /** The apps a business can connect, in the order they are offered. */
    val live = listOf("sms", "web", "telegram", "slack", "teams")

    /**
     * Recomputed on every read, so a change to targetId applies from the next request. A blank or
     * whitespace-only id becomes ixterio: "" gives business=ixterio, and "A&B" gives
     * business=A%26B.
     */
    private val query get() = "business=" + URLEncoder.encode(targetId.ifBlank { "ixterio" }, "UTF-8")
    /**
     * Uses the form encoder for path pieces and query values, so a space becomes + rather than
     * %20.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** The app's name as people say it. */
    fun name(app: String): String = when (app) {
        "sms" -> "SMS"
        "web" -> "Web chat"
        "telegram" -> "Telegram"
        "slack" -> "Slack"
        "teams" -> "Microsoft Teams"
        "imessage" -> "iMessage"
        else -> app.replaceFirstChar { it.uppercase() }
    }

    /** The app's symbol, or null when it has none (it then shows its logo or name). */
    fun symbol(app: String): String? = when (app) {
        "sms" -> "message.fill"
        "web" -> "globe"
        "imessage" -> "bubble.left.and.bubble.right.fill"
        else -> null
    }

    /** Newest last message first. */
    fun ordered(list: List<MsgConversation>): List<MsgConversation> = list.sortedWith(OrderedConversationComparator<Any>())

    /** The feed, narrowed to one app or one account when given. */
    suspend fun listing(app: String? = null, account: String? = null): Result<MsgListing> {
        // A non-null sample answer short-circuits the request; the network is reached only when
        // MessagesSample gives null.
        MessagesSample.listing(app, account)?.let { return Result.success(it) }
        return runCatching {
            // Joins the query parts with &, dropping the optional ones that are null and always
            // putting the business part last. For example, app sms with no account gives
            // messages?app=sms&business=ixterio.
            val j = Route.get("messages?" + listOfNotNull(app?.let { "app=${enc(it)}" }, account?.let { "account=${enc(it)}" }, query).joinToString("&")).obj
            // A reply that is not an object parses as an empty listing instead of failing.
            parseListing(j ?: buildJsonObject { })
        }
    }

    /** One conversation with its messages, oldest first; opening it marks it read. */
    suspend fun thread(id: String): Result<MsgThread> {
        MessagesSample.thread(id)?.let { return Result.success(it) }
        return runCatching {
            // The id is encoded so it stays inside one path segment. A reply that is not an object
            // becomes a 404 HttpError, which runCatching returns as a failure.
            val j = Route.get("messages/${enc(id)}?$query").obj ?: throw HttpError(404, "That conversation is gone.")
            // Accepts the conversation either nested under conversation or as the top-level object
            // itself. selfTest expects ThreadMessageComparator to put the earlier message first.
            MsgThread(parseConversation(j.o("conversation") ?: j), j.list("messages").map(::parseMessage).sortedWith(ThreadMessageComparator<Any>()))
        }
    }

    /** Sends a reply; the message as it was kept. */
    suspend fun reply(id: String, text: String): Result<MsgMessage> {
        MessagesSample.reply(id, text)?.let { return Result.success(it) }
        return runCatching {
            // The body is a JSON object with the single field text.
            val j = Route.request("POST", "messages/${enc(id)}/reply?$query", buildJsonObject { put("text", JsonPrimitive(text)) }).obj
            // Tries the nested message first, then the bare object, and fails with status 0 only
            // when the reply is not an object at all.
            parseMessage(j?.o("message") ?: j ?: throw HttpError(0, "The reply did not go."))
        }
    }

    /** What connecting [app] asks for, filled in with [ask] where it can be. With nothing to
     *  tell the box it is a plain read; with [ask] the box acts on it (a sign-in code, a wait). */
    suspend fun connectInfo(app: String, ask: Map<String, String> = emptyMap()): Result<JsonObject> {
        MessagesSample.connectInfo(app, ask)?.let { return Result.success(it) }
        // With no fields to send, this is a GET, and a reply that is not an object becomes an
        // empty object. Any fields switch the call to a POST through post.
        if (ask.isEmpty()) return runCatching { Route.get("messages/connect/${enc(app)}/info?$query").obj ?: buildJsonObject { } }
        return post("messages/connect/${enc(app)}/info", ask)
    }

    /** Connects [app] with what the person gave; the reply holds the new `account`. */
    suspend fun connect(app: String, creds: Map<String, String>): Result<JsonObject> {
        MessagesSample.connect(app, creds)?.let { return Result.success(it) }
        return post("messages/connect/${enc(app)}", creds)
    }

    /** Leaves the account [id]. */
    suspend fun disconnect(id: String): Result<JsonObject> {
        // In sample mode, leaving always succeeds with an empty object and nothing is sent.
        if (MessagesSample.on) return Result.success(buildJsonObject { })
        return post("messages/accounts/${enc(id)}/remove", emptyMap())
    }

    /**
     * Shared by connectInfo, connect and disconnect. Every map entry becomes a string field of the
     * JSON body, the business query is appended to the path, 60 is passed on to Route.request, and
     * a reply that is not an object reads as an empty object.
     */
    private suspend fun post(path: String, body: Map<String, String>): Result<JsonObject> = runCatching {
        Route.request("POST", "$path?$query", buildJsonObject { body.forEach { (k, v) -> put(k, JsonPrimitive(v)) } }, 60).obj ?: buildJsonObject { }
    }

    /**
     * Accepts a time as a number, which is truncated to Long as it stands, or as an ISO-8601
     * offset string, which is parsed to epoch millis. A missing or unparsable value gives 0.
     */
    private fun millis(j: JsonObject, k: String): Long = j.dbl(k)?.toLong()
        ?: j.str(k)?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() } ?: 0L

    internal fun parseListing(j: JsonObject) = MsgListing(
        j.list("apps").map { a ->
            MsgApp(a.str("app") ?: "", a.list("accounts").map {
                // An account without its own app inherits the app of the entry it is listed under.
                // id, label and health default to empty strings, and unread defaults to 0.
                MsgAccount(it.str("id") ?: "", it.str("app") ?: a.str("app") ?: "", it.str("label") ?: "", it.str("health") ?: "", it.str("problem"), it.int_("unread") ?: 0)
            })
        },
        ordered(j.list("conversations").map(::parseConversation)),
    )

    /**
     * Missing fields get defaults, so a sparse object still parses: id, app and account become
     * empty, who becomes them, the flags become false and count becomes 0. The time goes through
     * millis only when last exists; otherwise it is 0.
     */
    internal fun parseConversation(c: JsonObject): MsgConversation {
        val p = c.o("person")
        val l = c.o("last")
        return MsgConversation(
            c.str("id") ?: "", c.str("app") ?: "", c.str("account") ?: "",
            MsgPerson(p.str("name"), p.str("handle") ?: ""),
            MsgLast(l?.let { millis(it, "at") } ?: 0L, l.str("text") ?: "", l.str("who") ?: "them", l.str("from")),
            c.bool("unread") ?: false, c.bool("needs") ?: false, c.int_("count") ?: 0,
            c.bool("group") ?: false, c.str("want"), c.str("short"), c.str("draft"),
        )
    }

    /**
     * who defaults to them, so a message with no sender counts as theirs; a missing time becomes
     * 0.
     */
    internal fun parseMessage(m: JsonObject) = MsgMessage(
        m.str("id") ?: "", m.str("who") ?: "them", millis(m, "at"), m.str("text") ?: "", m.str("by"),
        m.str("state"), m.str("problem"), m.str("from"),
    )

    /** Checks the Messages rules without the network; returns the number of failures. */
    fun selfTest(): Int {
        var failures = 0
        // Each check prints PASS or FAIL, and every failure adds to the count the test returns.
        fun expect(ok: Boolean, what: String) { if (ok) println("PASS: $what") else { failures++; println("FAIL: $what") } }
        // Builds a minimal conversation whose handle is its id, so the last-message time is the
        // only thing that differs between them.
        fun conv(id: String, at: Long) = MsgConversation(id, "sms", "a", MsgPerson(null, id), MsgLast(at, "", "them"), false, false, 1)

        // Times 1, 3 and 2 must come back in the order new, mid, old.
        expect(ordered(listOf(conv("old", 1), conv("new", 3), conv("mid", 2))).map { it.id } == listOf("new", "mid", "old"), "conversations newest first")
        // Given in the wrong order on purpose: b at 20, then a at 10. They must come back as a
        // then b, and the second one must be ours.
        val thread = listOf(MsgMessage("b", "us", 20, "", null), MsgMessage("a", "them", 10, "", null)).sortedWith(ThreadMessageComparator<Any>())
        expect(thread.map { it.id } == listOf("a", "b") && thread[1].ours, "a thread oldest first")
        // A name of a single space counts as blank, so the handle is shown instead.
        expect(MsgPerson(" ", "+61400000000").shown == "+61400000000" && MsgPerson("Jo", "x").shown == "Jo", "a blank name shows the handle")
        expect(MsgAccount("x", "sms", "", "ok", null, 0).ok && !MsgAccount("x", "sms", "", "", null, 0).ok, "only ok health is ok")
        // Unread counts of 2 and 3 across two accounts must add up to 5.
        expect(MsgApp("sms", listOf(MsgAccount("a", "sms", "", "ok", null, 2), MsgAccount("b", "sms", "", "ok", null, 3))).unread == 5, "an app's unread is its accounts' sum")
        expect(live.all { name(it).isNotBlank() && msgGives(it).isNotBlank() }, "every live app has a name and a line")
        expect(symbol("slack") == null && symbol("sms") != null, "only some apps have a symbol")

        // The built sample must offer every live app, count each unread conversation in its
        // account, and keep its feed newest first.
        val s = MessagesSample.build()
        expect(s.apps.map { it.app }.containsAll(live), "the sample offers every live app")
        expect(s.conversations.filter { it.unread }.all { c -> (s.account(c.account)?.unread ?: 0) >= 1 }, "the sample counts a conversation's unread in its account")
        expect(s.conversations.zipWithNext().all { (a, b) -> a.last.at >= b.last.at }, "the sample's feed is newest first")
        val j = parseListing(kotlinx.serialization.json.Json.parseToJsonElement(
            """{"apps":[{"app":"sms","accounts":[{"id":"a","label":"0491","health":"ok","unread":1}]}],
               "conversations":[{"id":"c1","app":"sms","account":"a","person":{"handle":"+6140"},"last":{"at":100,"text":"hi","who":"them"},"unread":true,"needs":true,"count":2},
                                {"id":"c2","app":"sms","account":"a","person":{"name":"Lee","handle":"+6141"},"last":{"at":200,"text":"yo","who":"us"},"count":1}]}""").obj!!)
        // c1 at 100 comes before c2 at 200 in the JSON, but after ordering it must come second.
        expect(j.conversations.map { it.id } == listOf("c2", "c1") && j.account("a")?.unread == 1 && j.app("sms") != null, "a feed reads apps and conversations in order")
        // c1 has no name, so shown falls back to its handle; its needs flag must also be read.
        expect(j.conversations[1].person.shown == "+6140" && j.conversations[1].needs, "a conversation reads its person and flags")
        println(if (failures == 0) "messages: all passed" else "messages: $failures failed")
        return failures
    }
}
