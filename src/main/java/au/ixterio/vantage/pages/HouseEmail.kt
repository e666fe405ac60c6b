/*
 * Turns a free-text reply into a house-styled email: renderAll strips a leading greeting line and
 * a trailing sign-off, splits the rest into paragraphs on blank lines, picks a first name and
 * checks the recipient address, then POSTs a message-template body to the evaluator's preview
 * endpoint and returns its html, text and subject. render calls renderAll and drops the subject.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * HouseEmail — round-trips a free-text reply through the evaluator's `api/email/preview`
 * (the message template) to get the house-styled email. Falls back to null on any error.
 */
object HouseEmail {

    /** (renderedHtml, plainText) or null on failure. */
    suspend fun render(rawText: String, subject: String, to: String, toName: String?, from: String): Pair<String, String>? {
        val (html, text, _) = renderAll(rawText, subject, to, toName, from) ?: return null
        return html to text
    }

    /** (html, text, renderedSubject) or null on failure. */
    suspend fun renderAll(rawText: String, subject: String, to: String, toName: String?, from: String): Triple<String, String, String>? {
        // Group 2 lazily captures the name after the greeting, up to a comma or line end: "Hi
        // Sam," gives "Sam", while a bare "Hello" gives an empty name.
        val greetRe = Regex("^\\s*(hi|hello|hey|dear|g'day)\\b\\s*([^,\\n]*?)\\s*,?\\s*$", RegexOption.IGNORE_CASE)
        val signoffRe = Regex("^\\s*(cheers|thanks|thank you|regards|kind regards|best|warm regards|many thanks)[,!.]?\\s*$", RegexOption.IGNORE_CASE)

        var lines = rawText.replace("\r\n", "\n").split("\n").toMutableList()
        var greet: String? = null
        val firstIdx = lines.indexOfFirst { it.isNotBlank() }.takeIf { it >= 0 }
        if (firstIdx != null) {
            val m = greetRe.find(lines[firstIdx])
            if (m != null) {
                val name = m.groupValues[2].trim(',', ' ')
                if (name.isNotEmpty()) greet = name
                // The greeting line is removed even when it carried no name, so it never reaches
                // the body.
                lines.removeAt(firstIdx)
            }
        }
        val coIdx = lines.indexOfLast { signoffRe.matches(it) }
        if (coIdx >= 0 && coIdx >= lines.size - 4) lines = lines.subList(0, coIdx).toMutableList()

        val paragraphs = lines.joinToString("\n").split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
        val name = greet ?: toName?.split(" ")?.firstOrNull() ?: "there"
        val safeTo = if (Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(to)) to else "client@example.com"

        return try {
            val url = Http.join(Addresses.evaluator, "api/email/preview")
            val headers = mapOf("X-Pulse-Actor" to "Alex (Vantage)")
            val body = buildJsonObject {
                put("template", "message")
                put("to", safeTo)
                put("from", from)
                put("firstName", name)
                put("subject", subject)
                put("headline", subject)
                put("blurb", "")
                put("eyebrow", "A NOTE")
                put("body", JsonArray(paragraphs.map { JsonPrimitive(it) }))
            }
            val resp = Http.json("POST", url, headers, body, 25L)
            val j = resp.obj
            // Without html the result is null; text falls back to the joined paragraphs and
            // subject to the input subject.
            val html = str(j, "html") ?: return null
            val text = str(j, "text") ?: paragraphs.joinToString("\n\n")
            val renderedSubject = str(j, "subject") ?: subject
            Triple(html, text, renderedSubject)
        } catch (_: Throwable) {
            null
        }
    }
}
