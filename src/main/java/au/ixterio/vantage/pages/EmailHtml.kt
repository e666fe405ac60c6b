/*
 * Parses email HTML with jsoup into a list of EmailBlock values, then renders that list in Compose
 * with links that are checked before they open. EmailDesignText parses once per html string and
 * lays out each block, sending paragraph and bullet text through LinkText. LinkText turns a click
 * on a "link" annotation into a call to open with the URL and the link's visible words. open
 * compares the domain named in those words with the URL's host, then either browses at once or
 * stores the pair in the asking state. While asking is set, a warning panel with two buttons sits
 * above the email text.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import java.awt.Desktop

// Parses the raw email html into display blocks that keep paragraphs, headings, list items, links
// (as "link" annotations), and a
// naive <table> flatten (cells separated by spaces, a block per row).

object EmailHtml {

  /**
   * Every nested walk call writes into the shared builder cur and the inHeading flag, and flush
   * turns what has gathered so far into a Para.
   */
  fun blocks(html: String): List<EmailBlock> {
    val doc = Jsoup.parse(html)
    // Removing these elements up front means their text never reaches any block.
    doc.select("script, style, head, img, svg, title, noscript").remove()
    val out = mutableListOf<EmailBlock>()
    var cur = AnnotatedString.Builder()
    var inHeading = false

    fun flush() {
      val t = cur.toAnnotatedString()
      val trimmed = t.text.trim()
      if (trimmed.isNotEmpty()) {
        // Only whitespace comes before the trimmed text, so indexOf finds where it starts. For "
        // Hi " the start is 2 and the sub-sequence covers 2..4, which keeps the styles and link
        // annotations inside that range.
        val start = t.text.indexOf(trimmed)
        out.add(EmailBlock.Para(t.subSequence(start, start + trimmed.length), inHeading))
      }
      cur = AnnotatedString.Builder()
      // Resetting the flag here means a heading marks only the one paragraph that was flushed
      // while it was set.
      inHeading = false
    }

    fun walk(n: Node, bold: Int, link: String?) {
      if (n is TextNode) {
        val s = n.text().replace(Regex("\\s+"), " ")
        if (s.isBlank()) {
          // A whitespace-only node adds at most one space, and never at the very start of a
          // paragraph.
          if (cur.length > 0 && !cur.toAnnotatedString().text.endsWith(" ")) cur.append(" ")
          return
        }
        val style =
          SpanStyle(
            color = if (link != null) Look.ink else Color.Unspecified,
            fontWeight = if (bold > 0) FontWeight.SemiBold else null,
            textDecoration = if (link != null) TextDecoration.Underline else null,
          )
        // The offset is taken before the append so the link annotation covers exactly the text
        // just added.
        val at = cur.length
        cur.pushStyle(style)
        cur.append(s)
        cur.pop()
        // Each text node gets its own annotation, so a link split by bold markup carries several
        // annotations with the same URL.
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
          // Pending text is flushed first, so saved is empty here. The item's children are then
          // gathered into a fresh builder, and blank items are dropped.
          flush()
          val b = AnnotatedString.Builder()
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
          // Cells do not flush, so a row's cells join into one paragraph separated by three
          // spaces. The enclosing tr flushes it. A th cell adds one bold level.
          n.childNodes().forEach {
            walk(it, bold + (if (tag == "th") 1 else 0), link)
          }
          cur.append("   ")
          return
        }
      }
      val isBlock = tag in blockTags
      // Flushing before and after a block element gives its text its own paragraph.
      if (isBlock) flush()
      // Any two-letter tag of "h" plus a digit, such as "h2", marks the paragraph, and the flush
      // after its children closes it.
      if (tag.length == 2 && tag[0] == 'h' && tag[1].isDigit()) inHeading = true
      // bold is a nesting count, so any bold ancestor keeps its text SemiBold. The style checks
      // match only the exact spellings "font-weight:bold" and "font-weight:700", with no space
      // after the colon.
      val b =
        bold +
          (if (tag in setOf("b", "strong") ||
              n.attr("style").contains("font-weight:bold") ||
              n.attr("style").contains("font-weight:700")
          )
            1
          else 0)
      // Only an href beginning with "http" starts a link. Other anchors pass on the enclosing link
      // unchanged.
      val l = if (tag == "a" && n.attr("href").startsWith("http")) n.attr("href") else link
      n.childNodes().forEach { walk(it, b, l) }
      if (isBlock) flush()
    }

    doc.body().childNodes().forEach { walk(it, 0, null) }
    flush()
    // A Rule that directly follows another Rule in out is dropped, so [Rule, Rule, Rule, Para]
    // becomes [Rule, Para].
    return out.filterIndexed { i, b ->
      !(b is EmailBlock.Rule && out.getOrNull(i - 1) is EmailBlock.Rule)
    }
  }

  /**
   * Elements whose text starts and ends a paragraph.
   */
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

/** Text, styling, and the click that proves itself, rendered from [blocks].
 *  Fake links stop and ask before they go anywhere. */
@Composable
fun EmailDesignText(html: String) {
    // Keyed on html, so the parse runs again only when the html changes.
    val blocks = remember(html) { EmailHtml.blocks(html) }
    // Holds the URL and the named site of the pending warning. null hides the panel.
    val asking = remember { mutableStateOf<Pair<String, String>?>(null) }
    // When s is 1, the line height is 14 × 1.21 + 4 = 20.94sp.
    val body = Look.inter(14f).copy(color = Look.ink2, lineHeight = (14f * s * 1.21f + 4f).sp)
    // Opens the link, or asks first when its wording names a different site than it goes to.
    fun open(url: String, words: String) {
        // When the words name no domain, named is null and the link opens with no warning.
        val named = EmailHtml.namedSite(words)
        val real = EmailHtml.host(url)
        // Either name may be a whole-label suffix of the other, so "example.com" wording with host
        // "mail.example.com" opens directly with no warning.
        if (named != null && real != named && !real.endsWith(".$named") && !named.endsWith(".$real")) {
            asking.value = url to named
        } else {
            // Any failure from URI parsing or the desktop browser is swallowed, so a failed open
            // shows nothing.
            runCatching { Desktop.getDesktop().browse(URI(url)) }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The panel appears above the email text only while a warning is pending.
        asking.value?.let { (url, named) ->
            Column(Modifier.fillMaxWidth().background2(Look.paper).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                T("This link says $named but goes to ${EmailHtml.host(url)}.",
                    Look.inter(13.5f, W.Semibold), Look.bad)
                T("Emails that pretend to be someone else often do this. Only open it if you expected it.",
                    Look.inter(12.5f), Look.ink3)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    BQuiet("Don't open") { asking.value = null }
                    BQuiet("Open anyway") {
                        // Clearing first hides the panel even if browsing then fails.
                        asking.value = null
                        runCatching { Desktop.getDesktop().browse(URI(url)) }
                    }
                }
            }
        }
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                blocks.forEach { b -> when (b) {
                    is EmailBlock.Para -> {
                        val style = if (b.heading) Look.inter(17f, W.Bold).copy(color = Look.ink) else body
                        LinkText(b.text, style, ::open)
                    }
                    is EmailBlock.Bullet -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        T("•", body, Look.ink3)
                        LinkText(b.text, body, ::open)
                    }
                    EmailBlock.Rule -> BHairline()
                } }
            }
        }
    }
}

/**
 * Text with no link annotation is drawn plainly. Otherwise, a click looks up the link annotation
 * at the clicked offset and passes its URL and the annotated span's text to open. A click off any
 * link does nothing.
 */
@Composable
private fun LinkText(text: AnnotatedString, style: TextStyle, open: (String, String) -> Unit) {
    if (text.getStringAnnotations("link", 0, text.length).isEmpty()) {
        BasicText(text, style = style)
    } else {
        ClickableText(text, style = style) { offset ->
            text.getStringAnnotations("link", offset, offset).firstOrNull()?.let { a ->
                open(a.item, text.text.substring(a.start, a.end))
            }
        }
    }
}

/** Background in the given colour with rounded corners. */
private fun Modifier.background2(c: Color): Modifier = background(c, RoundedCornerShape(12.dp))
