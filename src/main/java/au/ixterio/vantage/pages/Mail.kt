/*
 * Talks to the box through Route for the Inbox. Every request carries a business= query built from
 * target, and the listing and message calls let MailSample answer first. JSON replies are parsed
 * into Listing, MailItem and Message, with a default for every missing field. Callers get Result
 * values or sentences instead of exceptions, so the page can show a failure as words. Attachments
 * are fetched as bytes, saved under the user's Downloads and opened on the desktop. GroupMail
 * saves templates the same way and keeps the last failure in lastError.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.model.Business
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
import kotlinx.serialization.json.buildJsonObject

/**
 * The Inbox's mail: the business it reads for, the order of its groups, the listing and one
 * opened mail, and the posts that change them. With VANTAGE_MAIL_SAMPLE set, MailSample answers.
 */
object Mail {
    /** The business whose mail is shown or connected; null reads as ixterio. */
    @set:JvmName("putTarget")
    var target: Business? = null

    /**
     * The property's setter is renamed putTarget on the JVM, since its default name would clash
     * with this function's signature.
     */
    fun setTarget(b: Business?) { target = b }

    /** The groups in the order the Inbox shows them. */
    val order = listOf("reply", "customers", "money", "suppliers", "people", "services", "newsletters", "all", "sent")

    /** One line of the summary of what came in, with its time (ISO-8601). */
    class SumLine(val words: String, val at: String)

    /**
     * Read on every request, so a new target applies to the next call; with no target it gives
     * business=ixterio.
     */
    private val query get() = "business=" + URLEncoder.encode(target?.id ?: "ixterio", "UTF-8")

    /** A box's error code as a sentence; an unknown or missing code gives a general one. */
    fun words(code: String?): String = when (code) {
        "login-failed", "auth-failed" -> "The address or the app password was not accepted. Check both, then try again."
        "not-connected" -> "This business has no mailbox connected yet."
        "imap-unreachable", "smtp-unreachable", "unreachable" -> "The mail server did not answer. Check the server names and the port."
        "timeout", "timed-out" -> "The mail server took too long to answer. Try again in a minute."
        "code-expired", "expired" -> "The sign-in code ran out. Get a new code."
        "not-allowed", "forbidden" -> "The mailbox did not allow that. Sign in as the business's admin."
        "limit" -> "This business has all the addresses it can have."
        else -> "That did not work. Try once more."
    }

    /** POSTs to the hub or the box for the target business. */
    suspend fun post(path: String, body: JsonObject): Result<JsonObject> = try {
        // Joins the business query after any query the path already has: mail/reply becomes
        // mail/reply?business=…, and a path holding ? gets &business=….
        val sep = if ('?' in path) "&" else "?"
        // A reply that is empty or not an object counts as success with an empty object.
        Result.success(Route.request("POST", "$path$sep$query", body, 60).obj ?: buildJsonObject { })
    } catch (e: HttpError) {
        Result.failure(e)
    } catch (e: Exception) {
        // Any other failure becomes an HttpError with code 0 and a fixed sentence about reaching
        // the box.
        Result.failure(HttpError(0, "This computer cannot reach your box. Check Tailscale is on, then try again."))
    }

    /** The mail of one group, for one address or all (null), narrowed by the query's words. */
    suspend fun listing(group: String, address: String?, q: String): Result<Listing> {
        // A non-null sample listing is returned without touching the network.
        MailSample.listing(group, address, q)?.let { return Result.success(it) }
        return try {
            val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
            // Example: group reply, no address, q " tax " and no target gives
            // mail?group=reply&q=tax&business=ixterio; a blank q adds no q at all.
            val path = "mail?group=${enc(group)}" + (address?.let { "&address=${enc(it)}" } ?: "") +
                (if (q.isNotBlank()) "&q=${enc(q.trim())}" else "") + "&$query"
            // An empty reply parses as an unconnected listing with no groups or messages.
            Result.success(parseListing(Route.get(path).obj ?: buildJsonObject { }))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** One mail with its body and attachments. */
    suspend fun message(id: String): Result<Message> {
        MailSample.message(id)?.let { return Result.success(it) }
        return try {
            // A reply that is not an object is treated as a missing mail.
            val j = Route.get("mail/${URLEncoder.encode(id, "UTF-8")}?$query").obj ?: throw HttpError(404, "That mail is gone.")
            Result.success(parseMessage(j))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** An attachment's bytes, or null when it could not be fetched. */
    suspend fun attachment(id: String, part: String): ByteArray? =
        runCatching { Route.bytes("mail/${URLEncoder.encode(id, "UTF-8")}/parts/${URLEncoder.encode(part, "UTF-8")}?$query") }.getOrNull()

    /** Keeps an attachment in Downloads and opens it; the problem in words, or null when it opened. */
    suspend fun open(id: String, a: Attachment): String? {
        // Without a part id there is nothing to fetch, so no request is made.
        val part = a.part ?: return "This attachment can't be fetched."
        val bytes = attachment(id, part) ?: return "That attachment could not be fetched just now."
        // Writing and opening the file run on the IO dispatcher.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                // The folder is made when it is missing.
                val dir = java.io.File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }
                // Characters not allowed in file names become -, and leading dots are dropped; a
                // name left blank becomes attachment.
                val name = a.name.replace(Regex("[\\\\/:*?\"<>|]"), "-").trimStart('.').ifBlank { "attachment" }
                // Takes the first name not already taken: a.pdf, then a-1.pdf, then a-1-1.pdf,
                // since each step adds -1 to the previous candidate.
                val f = generateSequence(java.io.File(dir, name)) { java.io.File(dir, "${it.nameWithoutExtension}-1.${it.extension}") }.first { !it.exists() }
                f.writeBytes(bytes)
                // Any failure in making the folder, writing or opening gives the same sentence;
                // success gives null.
                java.awt.Desktop.getDesktop().open(f)
            }.fold({ null }, { "Saved to Downloads; this computer has nothing to open ${a.name} with." })
        }
    }

    /**
     * Missing fields take defaults: not connected, zero counts, and a group's name falls back to
     * its id. Groups are put in shown order here.
     */
    internal fun parseListing(j: JsonObject) = Listing(
        j.bool("connected") ?: false,
        j.str("address"),
        j.str("health"),
        j.str("problem"),
        j.dbl("lastChecked"),
        j.list("groups").map { MailGroup(it.str("id") ?: "", it.str("name") ?: it.str("id") ?: "", it.int_("count") ?: 0, it.int_("unread") ?: 0) }
            .sortedWith(ShownOrderComparator()),
        j.list("messages").map(::parseItem),
        j.list("addresses").map {
            MailAddress(it.str("address") ?: "", it.str("name"), it.int_("count") ?: 0, it.int_("unread") ?: 0, it.str("provider"))
        },
    )

    internal fun parseItem(m: JsonObject) = MailItem(
        m.str("id") ?: "",
        m.o("from")?.let { f -> Person(f.str("name"), f.str("email") ?: "") },
        m.str("subject") ?: "",
        m.str("at"),
        m.str("gist") ?: "",
        m.str("group") ?: "",
        m.bool("reply") ?: false,
        m.bool("unread") ?: false,
        m.bool("answered") ?: false,
        m.str("linkIcon"),
        m.str("linkLabel"),
        m.str("cameTo"),
        m.o("sent")?.let { s -> SentInfo(s.str("to") ?: "", s.str("by"), s.str("template"), s.str("route")) },
    )

    /**
     * The item's fields may sit under item or at the top level of the object.
     */
    internal fun parseMessage(j: JsonObject) = Message(
        parseItem(j.o("item") ?: j),
        j.o("to")?.let { t -> Person(t.str("name"), t.str("email") ?: "") },
        j.str("text") ?: "",
        j.str("html"),
        j.str("check"),
        j.list("attachments").map {
            // A missing name becomes file, and a missing size becomes 0.
            Attachment(it.str("part"), it.str("name") ?: "file", it.str("type") ?: "", it.int_("size") ?: 0, it.str("risk"))
        },
    )

    /** The newest lines first. */
    fun summary(lines: List<SumLine>): List<SumLine> = lines.sortedWith(SummaryDescendingComparator())

    /** Checks the Inbox's rules without the network; returns the number of failures. */
    fun selfTest(): Int {
        var failures = 0
        fun expect(ok: Boolean, what: String) { if (ok) println("PASS: $what") else { failures++; println("FAIL: $what") } }

        // odd is not in the order; the test expects it just before sent, the last known group in
        // the list.
        val shuffled = listOf("sent", "odd", "money", "reply", "all").map { MailGroup(it, it, 0, 0) }
        expect(shuffled.sortedWith(ShownOrderComparator()).map { it.id } == listOf("reply", "money", "all", "odd", "sent"),
            "groups follow the order, an unknown one just before the last known")
        val lines = listOf(SumLine("a", "2026-01-02T10:00:00Z"), SumLine("b", "2026-03-01T08:00:00Z"), SumLine("c", "2026-02-01T08:00:00Z"))
        expect(summary(lines).map { it.words } == listOf("b", "c", "a"), "summary lines newest first")
        expect(words("login-failed") != words(null), "a known error code has its own words")
        expect(words("no-such-code") == words(null), "an unknown error code has the general words")
        expect(Person(null, "jo@x.example").shown == "jo@x.example" && Person("Jo", "jo@x.example").shown == "Jo", "a person shows the name, else the address")
        expect(MailAddress("hello@x.example", null, 0, 0).local == "hello@", "an address's local part")

        // The sample lists sent before reply, to check that parsing puts the groups in order.
        val l = parseListing(kotlinx.serialization.json.Json.parseToJsonElement(
            """{"connected":true,"address":"hello@x.example","groups":[{"id":"sent","name":"Sent","count":1},{"id":"reply","name":"Needs a reply","count":2,"unread":1}],
               "messages":[{"id":"7","from":{"name":"Jo","email":"jo@x.example"},"subject":"Hi","group":"customers","reply":true,"unread":true,"cameTo":"support@x.example"},
                           {"id":"8","subject":"Sent one","group":"sent","sent":{"to":"lee@x.example","route":"resend"}}],
               "addresses":[{"address":"hello@x.example","count":3,"unread":1}]}""").obj!!)
        expect(l.connected && l.address == "hello@x.example", "a listing reads its connection")
        expect(l.groups.map { it.id } == listOf("reply", "sent") && l.groups[0].unread == 1, "a listing's groups come in order with counts")
        val m = l.messages[0]
        expect(m.from?.shown == "Jo" && m.reply && m.unread && !m.answered && m.cameTo == "support@x.example", "a mail reads its sender and flags")
        // A sent mail without from parses with a null sender.
        expect(l.messages[1].from == null && l.messages[1].sent?.to == "lee@x.example", "a sent mail reads whom it went to")
        expect(l.addresses.single().count == 3, "a listing reads its addresses")
        val msg = parseMessage(kotlinx.serialization.json.Json.parseToJsonElement(
            """{"item":{"id":"7","subject":"Hi"},"to":{"email":"support@x.example"},"text":"Hello","attachments":[{"part":"2","name":"a.pdf","type":"application/pdf","size":10,"risk":"none"}]}""").obj!!)
        expect(msg.item.id == "7" && msg.text == "Hello" && msg.attachments.single().name == "a.pdf", "an opened mail reads its body and attachments")
        println(if (failures == 0) "inbox: all passed" else "inbox: $failures failed")
        return failures
    }
}

/** A business's mail templates. */
object GroupMail {
    /** Why the last save failed, when it did. */
    var lastError: String? = null

    /** A template's name, trimmed; null when nothing is left to recognise it by. */
    fun cleanName(s: String): String? = s.trim().replace(Regex("\\s+"), " ").takeIf { it.length >= 2 }?.take(60)

    /** Saves a template for the business named by [groupId] (a `business=` query); true when kept. */
    suspend fun save(groupId: String, specimenId: String?, name: String, from: String, subject: String, announcement: Boolean, body: String): Boolean {
        // Cleared first, so a failure's reason never outlives a later success.
        lastError = null
        return try {
            // groupId is pasted in as the whole query, so it must already read business=…;
            // specimen_id is sent only when given.
            Route.request("POST", "mail/templates?$groupId", buildJsonObject {
                if (specimenId != null) put("specimen_id", kotlinx.serialization.json.JsonPrimitive(specimenId))
                put("name", kotlinx.serialization.json.JsonPrimitive(name))
                put("from", kotlinx.serialization.json.JsonPrimitive(from))
                put("subject", kotlinx.serialization.json.JsonPrimitive(subject))
                put("announcement", kotlinx.serialization.json.JsonPrimitive(announcement))
                put("body", kotlinx.serialization.json.JsonPrimitive(body))
            })
            true
        } catch (e: Exception) {
            // Only an HttpError leaves its message; any other failure leaves lastError null.
            lastError = (e as? HttpError)?.message
            false
        }
    }
}
