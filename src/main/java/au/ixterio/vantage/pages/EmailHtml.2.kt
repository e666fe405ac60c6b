package au.ixterio.vantage.pages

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s

import java.awt.Desktop
import java.net.URI

/** Text, styling, and the click that proves itself, rendered from [blocks].
 *  Fake links stop and ask before they go anywhere. */
@Composable
fun EmailDesignText(html: String) {
    // Parsing reruns only when html changes, not on every recomposition.
    val blocks = remember(html) { EmailHtml.blocks(html) }
    // Holds the link URL and the site its wording names while the warning is up; null means no
    // warning shows.
    val asking = remember { mutableStateOf<Pair<String, String>?>(null) }
    val body = Look.inter(14f).copy(color = Look.ink2, lineHeight = (14f * s * 1.21f + 4f).sp)
    // Opens the link, or asks first when its wording names a different site than it goes to.
    fun open(url: String, words: String) {
        // A null result means the wording names no site, so the link opens without asking.
        val named = EmailHtml.namedSite(words)
        val real = EmailHtml.host(url)
        // Either name may be a suffix of the other, so "example.com" wording with host
        // "mail.example.com" opens directly with no warning.
        if (named != null && !real.endsWith(named) && !named.endsWith(real)) {
            asking.value = url to named
        } else {
            // A failed browse, such as a malformed URI or no desktop support, is swallowed and
            // nothing is shown.
            runCatching { Desktop.getDesktop().browse(URI(url)) }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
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
                        // The warning closes before browsing, so it goes away even if the browse
                        // fails.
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

@Composable
private fun LinkText(text: AnnotatedString, style: TextStyle, open: (String, String) -> Unit) {
    // Text with no "link" annotation takes no clicks.
    if (text.getStringAnnotations("link", 0, text.length).isEmpty()) {
        BasicText(text, style = style)
    } else {
        // The click passes the annotated URL and the link's own visible words, which open
        // compares.
        ClickableText(text, style = style) { offset ->
            text.getStringAnnotations("link", offset, offset).firstOrNull()?.let { a ->
                open(a.item, text.text.substring(a.start, a.end))
            }
        }
    }
}

/** Background in the given colour with rounded corners. */
private fun Modifier.background2(c: Color): Modifier = background(c, RoundedCornerShape(12.dp))
