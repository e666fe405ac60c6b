package au.ixterio.vantage.pages

import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// MailRecords: fetch received and sent mail and map each message to a record.
internal suspend fun CoroutineScope.mailRecordList(): List<SRecord>? {
    // Both mail groups are fetched in parallel; no received mail means no result.
    val inbox = async { SearchIndex.house("mail?group=all&business=ixterio") }
    val sent  = async { SearchIndex.house("mail?group=sent&business=ixterio") }
    // A missing inbox result drops the whole list, even when sent mail did arrive.
    val mail  = inbox.await() ?: return null
    // Received messages come before sent ones in the returned order.
    val all   = mail.list("messages") + sent.await().list("messages")

    return all.map { m ->
        val from = m.o("from")
        val addr = from.str("email") ?: ""
        // The sender's address stands in for a missing name, but only when a sender object exists.
        val name = if (from != null) from.str("name") ?: addr else ""
        val subject = m.str("subject") ?: ""
        val gist    = m.str("gist") ?: ""
        // An unparsable timestamp gives a null date instead of failing the list.
        SRecord(
            "mail" + m.str("id"),
            SKind.Email,
            subject.ifEmpty { "(no subject)" },
            listOf(name, gist).filter { it.isNotEmpty() }.joinToString(" · "),
            m.str("at")?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() },
            SearchIndex.firstAmount(gist),
            ("$name $addr"),
            SOpen.Email(m.str("id") ?: ""),
        )
    }
}
