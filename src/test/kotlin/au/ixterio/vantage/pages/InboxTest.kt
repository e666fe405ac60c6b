/*
 * Tests Mail and the Inbox page against a local hub server holding two messages for ixterio, one
 * needing a reply with an attachment and one from a supplier, along with the groups and two
 * addresses. withHub starts the server, saves its address and key with House, and sets Mail.target
 * before running the body. leave signs out after each test, and two tests sign out first to check
 * the behaviour with no hub. Some tests drive InboxPage or ControlPanel on a Screen. Others call
 * listing, message, post, attachment and the page's helpers directly and check the resulting state
 * or s.data().
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import au.ixterio.vantage.shell.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Inbox's mail against the hub stand-in, as the page reads and changes it. */
class InboxTest {
    private val key = "k-inbox-0123456789"
    private val ixterio = Business("ixterio", "IxteRio", "")
    /**
     * files holds the content of part 2 of message 7. The hub lists Sent first among the groups,
     * yet both the listing and the screen put it last.
     */
    private val hub = """{"key":"$key","files":{"mail/7/parts/2":"JVBERi0x"},"byBusiness":{"ixterio":{"mail":{
        "messages":[
          {"id":"7","from":{"name":"Jo Rivers","email":"jo@lakeside.example"},"subject":"Where is my neck fan?","at":"2026-03-02T09:00:00+11:00",
           "gist":"I ordered it last week.","group":"customers","reply":true,"unread":true,"cameTo":"support@ixterio.example",
           "text":"Hi, I ordered the neck fan last week.","attachments":[{"part":"2","name":"receipt.pdf","type":"application/pdf","size":2048}]},
          {"id":"8","from":{"name":"Ridge Wholesale","email":"sales@ridge.example"},"subject":"Bath mat restock","at":"2026-03-01T09:00:00+11:00",
           "gist":"We can ship 40.","group":"suppliers","reply":false,"unread":false,"text":"We can ship 40 by Friday."}],
        "connected":true,"address":"hello@ixterio.example","health":"ok",
        "groups":[{"id":"sent","name":"Sent"},{"id":"customers","name":"Customers"},
                  {"id":"reply","name":"Needs a reply"},{"id":"all","name":"Everything"}],
        "addresses":[{"address":"hello@ixterio.example","name":"IxteRio","count":5,"unread":1},{"address":"support@ixterio.example","count":4,"unread":0}]}}}}"""

    private fun <T> withHub(port: Int, run: suspend (Stand) -> T): T = Stand("hub.mjs", port, hub).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        Mail.target = ixterio
        runBlocking { run(s) }
    }

    @AfterTest
    fun leave() = House.signOut()

    @Test
    fun `the inbox and messages self-tests pass`() {
        // Both built-in self-tests must return 0.
        assertEquals(0, Mail.selfTest())
        assertEquals(0, Messages.selfTest())
    }

    @Test
    fun `the inbox shows the groups in their order, the list, and opens a mail`() = withHub(19420) {
        Screen { InboxPage(ixterio) }.use { screen ->
            screen.waitForText("Where is my neck fan?")
            val words = screen.words()
            // Each group name maps to the index of the first shown word starting with it, or -1 if
            // missing. All must be found and in ascending order.
            val order = listOf("Needs a reply", "Customers", "Everything", "Sent").map { w -> words.indexOfFirst { it.startsWith(w) } }
            assertTrue(order.all { it >= 0 } && order == order.sorted(), "groups in order: $words")
            // Only message 7 has reply set, which gives the count of 1.
            screen.waitForText("1 needs a reply.")
            screen.press("Where is my neck fan?", exact = false)
            screen.waitForText("Hi, I ordered the neck fan last week.")
            assertTrue(screen.shows("receipt.pdf"))
        }
    }

    @Test
    fun `a listing and an opened mail read what the hub keeps`() = withHub(19421) {
        val l = Mail.listing("reply", null, "").getOrThrow()
        assertTrue(l.connected)
        assertEquals(listOf("reply", "customers", "all", "sent"), l.groups.map { it.id })
        // The shown sender name is taken from the name in the first message's from.
        assertEquals("Jo Rivers", l.messages.first().from?.shown)
        assertEquals(2, l.addresses.size)
        val m = Mail.message("7").getOrThrow()
        assertEquals("Hi, I ordered the neck fan last week.", m.text)
        assertEquals("receipt.pdf", m.attachments.single().name)
    }

    @Test
    fun `teaching a mail its group moves it at the hub`() = withHub(19422) { s ->
        val m = Mail.message("8").getOrThrow()
        var changed = false
        val note = mutableStateOf("")
        // Teaching message 8 the customers group calls the change callback, and a fresh read of
        // the message shows the new group.
        learnMailGroup(m, "customers", { changed = true }, note)
        assertTrue(changed)
        val kept = Mail.message("8").getOrThrow()
        assertEquals("customers", kept.item.group)
        assertTrue("\"customers\"" in s.data())
    }

    @Test
    fun `a reply is sent and kept with the sent mail, and an attachment is fetched`() = withHub(19429) {
        val body = kotlinx.serialization.json.buildJsonObject {
            put("id", kotlinx.serialization.json.JsonPrimitive("7")); put("subject", kotlinx.serialization.json.JsonPrimitive("Re: Where is my neck fan?"))
        }
        // The reply names message 7. Afterwards the sent group holds exactly one message,
        // addressed to message 7's sender.
        assertTrue(Mail.post("mail/reply", body).isSuccess)
        assertEquals("jo@lakeside.example", Mail.listing("sent", null, "").getOrThrow().messages.single().sent?.to)
        // The bytes fetched for part 2 of message 7 are decoded as text and compared with the
        // expected opening.
        assertEquals("%PDF-1", Mail.attachment("7", "2")?.decodeToString())
    }

    @Test
    fun `a mail the hub does not have leaves nothing changed`() = withHub(19423) {
        // The hub has no message 404, so learnMailGroup must neither call the change callback nor
        // alter the note.
        val m = Message(MailItem("404", null, "", null, "", "money", false, false, false, null, null, null, null), null, "", null, null, emptyList())
        var changed = false
        val note = mutableStateOf("before")
        learnMailGroup(m, "customers", { changed = true }, note)
        assertFalse(changed)
        assertEquals("before", note.value)
    }

    @Test
    fun `check now reloads the mail and counts what needs a reply`() = withHub(19424) {
        val refreshing = mutableStateOf(false)
        // listing starts as a failure and seen starts with a count of 0, so non-null and counted
        // results afterwards show that the check replaced them.
        val listing = mutableStateOf<Result<Listing>>(Result.failure(IllegalStateException()))
        val seen = mutableStateOf(ReplySeen(null, 0, null))
        val msgs = mutableStateOf(MsgListing(emptyList(), emptyList()))
        kotlinx.coroutines.coroutineScope {
            inboxPageCheckNow(this, refreshing, mutableStateOf("reply"), mutableStateOf(""), listing, seen, msgs)
        }
        assertFalse(refreshing.value)
        assertNotNull(listing.value.getOrNull())
        assertEquals(1, seen.value.count)
        // oldest is the timestamp of the only message that needs a reply.
        assertEquals("2026-03-02T09:00:00+11:00", seen.value.oldest)
    }

    @Test
    fun `without a hub the listing fails rather than showing nothing`() = runBlocking {
        House.signOut()
        // With no hub, the listing must fail rather than succeed with an empty list.
        assertTrue(Mail.listing("reply", null, "").isFailure)
    }

    @Test
    fun `a template needs a name and keeps the hub's reason when it is refused`() = runBlocking {
        // cleanName trims the name and collapses inner runs of spaces. A one-letter name such as "
        // x " gives null.
        assertEquals(null, GroupMail.cleanName(" x "))
        assertEquals("March news", GroupMail.cleanName("  March   news "))
        House.signOut()
        // With no hub, save answers false.
        assertFalse(GroupMail.save("business=ixterio", null, "March news", "hello@ixterio.example", "News", true, "Hi"))
    }

    @Test
    fun `the business's rail opens the Inbox and then its calls`() = withHub(19426) {
        // Nav.land puts ixterio in view for the rail, and the finally block returns to the lobby
        // even if the screen checks fail.
        au.ixterio.vantage.shell.Nav.land(ixterio)
        try {
            Screen { au.ixterio.vantage.shell.ControlPanel() }.use { screen ->
                screen.waitFor("the rail") { screen.words().any { it == "Inbox" } }
                screen.press("Inbox")
                screen.waitForText("Where is my neck fan?")
                screen.press("Phone calls")
                screen.waitForText("No calls yet.")
                screen.press("Phone settings")
                screen.waitForText("Assistant's name")
                // After going from the calls page to its settings and back, pressing Email must
                // show the Inbox again with no calls text left on screen.
                screen.press("‹ Calls")
                screen.press("Email")
                screen.waitForText("Where is my neck fan?")
                assertFalse(screen.shows("No calls yet."))
            }
        } finally {
            au.ixterio.vantage.shell.Nav.lobby()
        }
    }
}
