package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import au.ixterio.vantage.theme.Look
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import java.net.URI

// Parses the raw email html into display blocks that keep paragraphs, headings, list items, links
// (as "link" annotations), and a
// naive <table> flatten (cells separated by spaces, a block per row).

object EmailHtml {

  fun blocks(html: String): List<EmailBlock> {
    val doc = Jsoup.parse(html)
    doc.select("script, style, head, img, svg, title, noscript").remove()
    val out = mutableListOf<EmailBlock>()
    var cur = AnnotatedString.Builder()
    var inHeading = false

    fun flush() {
      val t = cur.toAnnotatedString()
      val trimmed = t.text.trim()
      if (trimmed.isNotEmpty()) {
        // Slicing the annotated text instead of rebuilding it keeps styles and link annotations
        // across the trim.
        val start = t.text.indexOf(trimmed)
        out.add(EmailBlock.Para(t.subSequence(start, start + trimmed.length), inHeading))
      }
      cur = AnnotatedString.Builder()
      inHeading = false
    }

    fun walk(n: Node, bold: Int, link: String?) {
      if (n is TextNode) {
        val s = n.text().replace(Regex("\\s+"), " ")
        if (s.isBlank()) {
          // Whitespace-only text becomes at most one space, never at the start and never doubled.
          if (cur.length > 0 && !cur.toAnnotatedString().text.endsWith(" ")) cur.append(" ")
          return
        }
        val style =
          SpanStyle(
            color = if (link != null) Look.ink else Color.Unspecified,
            fontWeight = if (bold > 0) FontWeight.SemiBold else null,
            textDecoration = if (link != null) TextDecoration.Underline else null,
          )
        val at = cur.length
        cur.pushStyle(style)
        cur.append(s)
        cur.pop()
        // The annotation spans just the text appended here: at 10 plus "here" covers 10 to 14.
        if (link != null) cur.addStringAnnotation("link", link, at, cur.length)
        return
      }
      val el = n as? Element ?: return
      val tag = el.tagName().lowercase()
      when (tag) {
        "br" -> return flush()
        "hr" -> {
          flush()
          out.add(EmailBlock.Rule)
          return
        }
        "li" -> {
          flush()
          val b = AnnotatedString.Builder()
          // The item is gathered in a fresh builder and the outer one restored afterwards, so
          // bullet text never mixes with surrounding text.
          val saved = cur.toAnnotatedString()
          cur = AnnotatedString.Builder()
          n.childNodes().forEach { walk(it, bold, link) }
          val t = cur.toAnnotatedString()
          cur = AnnotatedString.Builder(saved)
          b.append(t)
          if (t.text.isNotBlank()) out.add(EmailBlock.Bullet(b.toAnnotatedString()))
          return
        }
        "td",
        "th" -> {
          n.childNodes().forEach {
            walk(it, bold + (if (tag == "th") 1 else 0), link)
          }
          // Three spaces separate cells. The row becomes its own block when the enclosing "tr"
          // flushes.
          cur.append("   ")
          return
        }
      }
      val isBlock = tag in blockTags
      if (isBlock) flush()
      // The heading flag stays set until the next flush clears it.
      if (tag.length == 2 && tag[0] == 'h' && tag[1].isDigit()) inHeading = true
      // Bold is a depth count, so text inside any bold ancestor stays bold.
      val b =
        bold +
          (if (tag in setOf("b", "strong") ||
              n.attr("style").contains("font-weight:bold") ||
              n.attr("style").contains("font-weight:700")
          )
            1
          else 0)
      // Only hrefs starting with "http" become links. Any other anchor keeps the enclosing link.
      val l = if (tag == "a" && n.attr("href").startsWith("http")) n.attr("href") else link
      n.childNodes().forEach { walk(it, b, l) }
      if (isBlock) flush()
    }

    doc.body().childNodes().forEach { walk(it, 0, null) }
    flush()
    // Drops a rule that directly follows another rule, so <hr><hr> shows once.
    return out.filterIndexed { i, b ->
      !(b is EmailBlock.Rule && out.getOrNull(i - 1) is EmailBlock.Rule)
    }
  }

  private val blockTags =
    setOf(
      "p",
      "div",
      "table",
      "tr",
      "section",
      "article",
      "header",
      "footer",
      "blockquote",
      "center",
      "h1",
      "h2",
      "h3",
      "h4",
      "h5",
      "h6",
      "ul",
      "ol",
      "li",
      "hr",
      "br",
      "td",
      "th",
    )

  // The first bare domain named in [words], lowercased with a leading "www." dropped, else
  // null.
  fun namedSite(words: String): String? =
    Regex("(?i)\\b((?:[a-z0-9-]+\\.)+[a-z]{2,})\\b")
      .find(words)
      ?.value
      ?.lowercase()
      ?.removePrefix("www.")

  // The lowercase host of [url] with a leading "www." dropped; falls back to [url] itself when it has
  // no host or doesn't parse.
  fun host(url: String): String =
    runCatching { URI(url).host?.lowercase()?.removePrefix("www.") }.getOrNull() ?: url
}
