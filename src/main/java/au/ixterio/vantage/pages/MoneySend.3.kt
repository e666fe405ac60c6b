package au.ixterio.vantage.pages

import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import java.io.File
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * The Send screen: transfers, clients and the wording shown for them.
 */
object MoneySend {

    /**
     * When `true`, the screen is served [Sample] data instead of calling Connectors.
     */
    val sample: Boolean = false

    /**
     * One stage in a transfer's timeline.
     *
     * @param label the wording the screen shows for this stage.
     * @param done whether the bank confirmed this stage.
     * @param at the ISO-8601 moment it happened, if the ledger gave one.
     */
    class Stage(val label: String, val done: Boolean, val at: String? = null)

    /**
     * Where the remittance email for a transfer stands.
     */
    enum class RemitState { NONE, WAITING, SENT, NOT_SENT }

    /**
     * One transfer, as Connectors reports it. Money amounts are dollar strings.
     *
     * @property id the connector's own id for this transfer.
     * @property transactionID the bank's own reference.
     * @property paidOn the creation instant, ISO-8601.
     * @property settledOn the settlement instant, ISO-8601, once there is one.
     * @property status the bank's status word for this transfer.
     * @property reference what the sender typed as the transfer's reason.
     * @property client the name the remittance went to.
     * @property clientEmail the address the remittance went to.
     */
    class Transfer(
        val id: String,
        val to: String,
        val payId: String,
        val amount: String,
        val paidOn: String?,
        val settledOn: String?,
        val settledAt: String? = null,
        val reference: String?,
        val bsb: String?,
        val account: String?,
        val status: String,
        val transactionID: String?,
        val lodgementReference: String? = null,
        val processedDate: String? = null,
        val fee: String? = null,
        val balanceAfter: String? = null,
        val remit: RemitState = RemitState.NONE,
        val client: String? = null,
        val clientEmail: String? = null,
        val timeline: List<Stage> = emptyList(),
    )


    /**
     * One saved contact.
     *
     * @property id the connector's id for this client.
     * @property email where the remittance goes.
     */
    class Client(
        val id: String,
        val first: String?,
        val company: String?,
        val email: String?,
        val phone: String?,
    ) {
        /** What the screen calls this client: the company if there is one, else the person. */
        val display: String get() = company?.ifBlank { null } ?: first.orEmpty()
    }

    /**
     * The organisation's transfers.
     */
    suspend fun transfers(): List<Transfer>? {
        if (sample) {
            delay(140)
            return Sample.transfers
        }
        return try {
            val r = call("GET", "connectors/transfers") ?: return null
            // A body that isn't JSON gives null before the status is checked. A 501 gives null,
            // the same as any other non-200.
            val o = json(r.second) ?: return null
            if (r.first == 501) return null
            if (r.first != 200) return null
            list(o, "transfers").map { transfer(it) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
    }

    /**
     * One transfer, fetched by its kind and id.
     *
     * @param kind the kind of transfer, used as a path segment.
     */
    suspend fun transfer(kind: String, id: String): Transfer? {
        if (sample) {
            delay(100)
            return Sample.transfers.firstOrNull { x -> x.id == id }
        }
        return try {
            // The id is URL-encoded so a slash or space in it stays inside one path segment.
            val r = call("GET", "connectors/transfers/$kind/${java.net.URLEncoder.encode(id, "UTF-8")}") ?: return null
            val body = json(r.second) ?: return null
            if (r.first != 200) return null
            // Accepts the object either wrapped under "transfer" or bare. One parsed without an id
            // counts as not found.
            transfer(o(body, "transfer") ?: body).takeIf { it.id.isNotEmpty() }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The organisation's saved clients.
     */
    suspend fun clients(): List<Client>? {
        if (sample) {
            delay(120)
            return Sample.clients
        }
        return try {
            val r = call("GET", "clients") ?: return null
            val o = json(r.second) ?: return null
            if (r.first != 200) return null
            list(o, "clients").map {
                Client(
                    id = str(it, "id") ?: int_(it, "id")?.toString() ?: java.util.UUID.randomUUID().toString(),
                    first = str(it, "name"),
                    company = str(it, "company"),
                    email = str(it, "email"),
                    phone = str(it, "phone"),
                )
            }.filter { it.first != null }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
    }




    /** The zone every timestamp is shown in. */
    private val SYD: ZoneId = ZoneId.of("Australia/Sydney")

    /**
     * An ISO-8601 instant read in Sydney time (`null` > ""). Falls back to [day] when it is not an instant.
     */
    fun stamp(iso: String?): String = iso?.let {
        // Instant.parse only takes an instant with Z or an offset. Example: "2026-07-20T09:59:00Z"
        // gives "Mon 20 Jul, 7:59 pm", as Sydney is UTC+10 in July. Locale.US keeps day and month
        // names in English on any system.
        runCatching {
            java.time.Instant.parse(it).atZone(SYD)
                .format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", java.util.Locale.US))
                .replace("AM", "am").replace("PM", "pm")
        }.getOrNull() ?: day(it)
    }.orEmpty()

    /** Just the clock, in Sydney time. */
    fun clock(iso: String?): String = iso?.let {
        // Unlike stamp there is no fallback, so anything that isn't an instant comes out "".
        // Example: "2026-07-21T09:04:00Z" gives "7:04 pm".
        runCatching {
            java.time.Instant.parse(it).atZone(SYD)
                .format(java.time.format.DateTimeFormatter.ofPattern("h:mm a", java.util.Locale.US))
                .lowercase()
        }.getOrNull()
    }.orEmpty()

    /**
     * Reads a looked-up branch into a tone and one line: what bank and branch this is, and whether it takes a transfer at all.
     */
    fun bankWords(b: Bank?): Pair<String, String> {
        // null means the lookup hasn't answered yet. Not found with no BSB means the lookup itself
        // failed, not that the BSB is unknown.
        if (b == null) return "looking" to "Looking up the bank"
        if (!b.found) return if (b.bsb == null) "muted" to "Couldn't look up the bank just now."
            else "warn" to "No bank uses this BSB. Check it."
        // A merged branch with no movedTo yields null here, and the line is just the bank name.
        val where = if (b.merged == true) b.movedTo?.let { "merged into $it" }
            else listOfNotNull(b.branch, b.state).filter { it.isNotBlank() }.joinToString(", ")
        // Example: bank "A", branch "B", state "NSW" gives "A · B, NSW".
        val line = listOfNotNull(b.bank, where).filter { it.isNotBlank() }.joinToString(" · ")
        // Only an explicit false warns. A null takesTransfers is shown as good.
        return if (b.takesTransfers == false) "warn" to "$line. This branch doesn't take bank transfers."
            else "good" to line
    }

    /**
     * Whether this looks like an email address.
     */
    fun validEmail(e: String): Boolean = emailShape.matches(e.trim())

    /**
     * The remittance line for a send that has just happened.
     */
    fun doneRemit(to: String?, state: String?): String? = when (state) {
        "sent" -> "Remittance emailed to ${to ?: "them"}."
        "waiting" -> "We'll email the remittance to ${to ?: "them"} once the money has gone."
        "not sent" -> "The remittance wasn't sent because the payment didn't go through."
        else -> null
    }

    /**
     * The same thing for a transfer that was loaded back from the ledger rather than just sent here.
     */
    fun txRemit(state: String?, to: String?, date: String?): String? = when (state) {
        "sent" -> "Emailed to ${to ?: "them"}" + (date?.let { " on $it" } ?: "")
        "waiting" -> "Sends to ${to ?: "them"} once the money has gone"
        "not sent" -> "Not sent: the payment didn't go through"
        "gave up" -> "Not sent: the payment never went through"
        else -> null
    }

    /**
     * Needs exactly one @, no whitespace, and at least one dot after the @.
     */
    private val emailShape = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

    /**
     * Re-encodes an image file as a JPEG no larger than 2000 px on its longer side.
     * `null` is an image it could not read or write.
     */
    fun jpeg(f: File): ByteArray? = try {
        // ImageIO.read gives null when no reader knows the format.
        val src = javax.imageio.ImageIO.read(f)
        if (src == null) null else {
            // Example: 4000 x 3000 gives scale 0.5 and 2000 x 1500. Images at or under 2000 px
            // keep their size.
            val scale = maxOf(src.width, src.height).let { if (it > 2000) 2000.0 / it else 1.0 }
            // maxOf(1, ...) stops a very thin image from reaching 0, e.g. 1 x 5000 scales to 0.4
            // wide.
            val w = maxOf(1, (src.width * scale).toInt()); val h = maxOf(1, (src.height * scale).toInt())
            // TYPE_INT_RGB has no alpha channel, hence the white fill first.
            val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.color = java.awt.Color.WHITE; g.fillRect(0, 0, w, h) // transparent areas come out white
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(src, 0, 0, w, h, null); g.dispose()
            // next() throws when no JPEG writer exists. The catch below turns that, and any Error
            // such as running out of memory, into null.
            val wr = javax.imageio.ImageIO.getImageWritersByFormatName("jpg").next()
            val param = wr.defaultWriteParam.also { it.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT; it.compressionQuality = 0.80f }
            val bos = java.io.ByteArrayOutputStream()
            javax.imageio.stream.MemoryCacheImageOutputStream(bos).use { ios ->
                wr.output = ios; wr.write(null, javax.imageio.IIOImage(out, null, null), param); wr.dispose()
            }
            bos.toByteArray()
        }
    } catch (_: Throwable) { null }

    /**
     * Writes a file out to a temporary folder and opens it with the desktop's default app.
     */
    fun openTemp(name: String, bytes: ByteArray) {
        // Only letters, digits, dot, underscore and dash survive, so the name can't hold a path
        // separator. "" becomes "file". A fresh folder per call keeps equal names from overwriting
        // each other.
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        // deleteOnExit deletes in reverse order of registration, so registering the folder before
        // the file lets the file go first and the folder be empty when its turn comes.
        val dir = java.nio.file.Files.createTempDirectory("vantage-remit").toFile().apply { deleteOnExit() }
        val f = File(dir, safe).apply { writeBytes(bytes); deleteOnExit() }
        // A desktop that can't open files is ignored; the file is still written.
        runCatching { java.awt.Desktop.getDesktop().open(f) }
    }

    /**
     * Fixed data served when sample is true. It skips the live filters, so c2 appears here though
     * it has no name.
     */
    object Sample {

        val clients = listOf(
            Client("c1", "Sam Carter", "Carter & Co", "sam@carter.example", null),
            Client("c2", null, "Northside Electrical", "accounts@northside.example", null),
        )

        val transfers = listOf(
            Transfer(
                id = "TT4761830876", to = "Hillside Farm Supply Pty Ltd", payId = "orders@hillside.example",
                amount = "345.80", paidOn = "2026-07-20T09:59:00Z", settledOn = "2026-07-20T08:59:00Z",
                reference = "plc", bsb = null, account = null, status = "Completed", transactionID = "RX7QMWNFGEN",
                remit = RemitState.SENT, client = "Hillside Farm", clientEmail = "orders@hillside.example",
            ),
            Transfer(
                id = "ZX182611H", to = "Jordan Lee", payId = "jordan@lee.example",
                amount = "1,286.00", paidOn = "2026-07-21T08:59:00Z", settledOn = "2026-07-21T09:04:00Z",
                reference = "Invoice 0042", bsb = null, account = null, status = "Outgoing", transactionID = "MO1B996QQT",
                remit = RemitState.WAITING, client = "Jordan Lee", clientEmail = "jordan@lee.example",
                processedDate = "22 Jul 2026", fee = "0.00",
                timeline = listOf(
                    Stage("Processed", true, "2026-07-21T08:59:00Z"),
                    Stage("Queued", true, "2026-07-21T08:59:00Z"),
                    Stage("Accepted", true, "2026-07-21T09:01:00Z"),
                    Stage("On the way", false),
                    Stage("Arrived", false),
                ),
            ),
            Transfer(
                id = "TT4761810604", to = "Example Digital Pty Ltd", payId = "accounts@digital.example",
                amount = "1,299.00", paidOn = "2026-07-19T08:54:00Z", settledOn = "2026-07-19T09:54:00Z",
                reference = "Monthly fee", bsb = null, account = null, status = "Completed",
                transactionID = "MPST4CFM4M27C0L", remit = RemitState.NONE,
                processedDate = "19 Jul 2026", fee = "0.00",
                timeline = listOf(
                    Stage("Processed", true, "2026-07-19T08:54:00Z"),
                    Stage("Queued", true, "2026-07-19T08:54:00Z"),
                    Stage("Accepted", true, "2026-07-19T09:11:00Z"),
                    Stage("On the way", true, "2026-07-19T09:54:00Z"),
                    Stage("Arrived", true, "2026-07-19T09:54:00Z"),
                ),
            ),
            Transfer(
                // A transfer that was cancelled before it settled.
                id = "TT3312015513", to = "Hillside Farm Supply Pty Ltd", payId = "orders@hillside.example",
                amount = "346.80", paidOn = "2026-07-22T00:57:00Z", settledOn = null,
                reference = "PLC", bsb = null, account = null, status = "Canceled", transactionID = "C041896C91AW900",
                remit = RemitState.WAITING, client = "Hillside Farm", clientEmail = "orders@hillside.example",
                timeline = listOf(
                    Stage("Processed", true, "2026-07-22T00:57:00Z"),
                    Stage("Queued", true, "2026-07-22T00:57:00Z"),
                    Stage("Gave up", true, "2026-07-22T02:31:00Z"),
                ),
            ),
        )
    }
}
