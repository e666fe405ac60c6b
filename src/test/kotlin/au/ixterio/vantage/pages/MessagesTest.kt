/*
 * Exercises the Messages calls against a hub Stand seeded with two conversations and two app
 * accounts under the business id ixterio. withHub starts the Stand on the given port and points
 * House at it with the matching key. It then sets Messages.targetId and runs the suspending test
 * body. The AfterTest hook signs House out, so the saved address and key do not reach the next
 * test.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.net.House
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Messages from the message apps against the hub stand-in: the feed, a thread, a reply, and
 *  connecting or leaving an app. */
class MessagesTest {
    private val key = "k-messages-0123456789"
    /**
     * c1 has an empty name, so its shown person falls back to the handle, and its messages are
     * stored newest first; c2's last message is later, at 3000 against c1's 1000.
     */
    private val hub = """{"key":"$key","byBusiness":{"ixterio":{
        "messages":{
          "conversations":[
            {"id":"c1","app":"telegram","account":"tg-1","person":{"name":"","handle":"@lee"},"last":{"at":1000,"text":"Are you open Sunday?","who":"them"},
             "unread":true,"needs":true,"count":2,
             "messages":[{"id":"m2","who":"them","at":1000,"text":"Are you open Sunday?"},{"id":"m1","who":"them","at":500,"text":"Hello"}]},
            {"id":"c2","app":"sms","account":"sms-1","person":{"name":"Ana","handle":"+61400000001"},"last":{"at":3000,"text":"Thanks!","who":"them"},"count":1}],
          "apps":[{"app":"telegram","accounts":[{"id":"tg-1","label":"@IxteRioBot","health":"ok","unread":1}]},
                  {"app":"sms","accounts":[{"id":"sms-1","label":"0491 570 156","health":"ok","unread":0}]}]},
        "messages/connect/telegram":{}}}}"""

    /**
     * use closes the Stand even when the body throws, and House is saved before any call so that
     * Messages reaches this Stand's port.
     */
    private fun <T> withHub(port: Int, run: suspend (Stand) -> T): T = Stand("hub.mjs", port, hub).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        Messages.targetId = "ixterio"
        runBlocking { run(s) }
    }

    @AfterTest
    fun leave() = House.signOut()

    @Test
    fun `the feed lists conversations newest first with their apps`() = withHub(19425) {
        val l = Messages.listing().getOrThrow()
        // Conversations are ordered by their last message's time, so c2 at 3000 comes before c1 at
        // 1000.
        assertEquals(listOf("c2", "c1"), l.conversations.map { it.id })
        assertEquals("@lee", l.conversations[1].person.shown)
        assertEquals(1, l.app("telegram")?.unread)
        assertTrue(l.account("sms-1")!!.ok)
    }

    @Test
    fun `a thread comes oldest first and a reply is kept`() = withHub(19426) { s ->
        val t = Messages.thread("c1").getOrThrow()
        // The stored order m2, m1 comes back reversed, oldest first.
        assertEquals(listOf("m1", "m2"), t.messages.map { it.id })
        val sent = Messages.reply("c1", "Yes, ten till two.").getOrThrow()
        assertEquals("Yes, ten till two.", sent.text)
        assertTrue("Yes, ten till two." in s.data())
    }

    @Test
    fun `an app connects with its token and is left again`() = withHub(19427) { s ->
        Messages.connect("telegram", mapOf("token" to "123456789:AAbbccdd")).getOrThrow()
        // The token must reach the Stand's stored data, which s.data() returns.
        assertTrue("123456789:AAbbccdd" in s.data())
        val round = mutableStateOf(0)
        val problem = mutableStateOf<String?>(null)
        val acc = Messages.listing().getOrThrow().account("tg-1")!!
        // Leaving an account raises round from 0 to 1 on success, and the next listing no longer
        // holds tg-1.
        sendMessageAppsRound("ixterio", acc, round, problem)
        assertNull(problem.value)
        assertEquals(1, round.value)
        assertNull(Messages.listing().getOrThrow().account("tg-1"))
    }

    @Test
    fun `leaving an app the hub does not know shows why and keeps the round`() = withHub(19428) {
        val round = mutableStateOf(0)
        val problem = mutableStateOf<String?>(null)
        // An account the hub has no record of must leave round at 0 and put words in problem.
        sendMessageAppsRound("ixterio", MsgAccount("gone", "slack", "Gone", "ok", null, 0), round, problem)
        assertEquals(0, round.value)
        assertTrue(problem.value != null)
    }
}
