/*
 * Formats a phone number for reading aloud: it keeps only the digits, recognises a leading 64 or 0
 * as the first chunk, then splits the remaining digits by length and leading digit.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.SetGroup
import au.ixterio.vantage.ui.SetHead
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Groups a phone number's digits into short chunks for reading aloud. */
fun spoken(e164: String): String {
    // Every non-digit is dropped, so spaces and dashes in the input don't matter, and input with
    // no digits returns "".
    val n = e164.filter(Char::isDigit)
    val body: String
    val out = ArrayList<String>()
    // A leading "64" counts only when more digits follow, so the input "64" alone falls to the
    // else branch and comes back unchanged.
    when {
        n.startsWith("+64") && n.length > 3 -> { out.add("+64"); body = n.drop(3) }
        n.startsWith("64")  && n.length > 2 -> { out.add("+64"); body = n.drop(2) }
        n.startsWith("0")                   -> { out.add("0");    body = n.drop(1) }
        else                                -> { body = n }
    }
    // With no recognised prefix, the bare digit string is returned without any grouping.
    if (out.isEmpty()) return body
    // The digit count of the prefix chunk: 2 for "+64" and 1 for "0".
    val skip = n.length - body.length
    // The loop keeps running while some digits of body are not yet in out. It counts only digits,
    // so the "+" and the spaces added by chunking are ignored.
    while (!body.substring(out.sumOf { it.count(Char::isDigit) } - skip).isEmpty()) {
        val rest = body.substring(out.sumOf { it.count(Char::isDigit) } - skip)
        val joinsOnly = out.size > 1
        when {
            // For example, "012" gives body "12", which is appended to "0" to make "012".
            rest.length <= 2 -> {
                if (out.isEmpty()) out.add(rest)
                // a short tail joins the previous chunk
                else out[out.lastIndex] = out.last() + rest
            }
            joinsOnly -> { out.add(rest.chunked(2).joinToString(" ")); return out.joinToString(" · ") }
            // This return uses a " · " separator, so "0123" gives "0 · 123".
            rest.length <= 3 -> { out.add(rest); return out.joinToString(" · ") }
            // For example, "031234567" becomes "0 31234 567".
            rest.startsWith("3") -> { out.add(rest.take(5)); out.add(rest.drop(5).chunked(3).joinToString(" ")) }
            // For example, "01234" becomes "0 123 4".
            rest.length <= 5 -> { out.add(rest.substring(0, 3)); out.add(rest.substring(3)) }
            else -> { out.add(rest.take(3)); out.add(rest.drop(3).chunked(2).joinToString(" ")) }
        }
    }
    // For example, "0212345678" becomes "0 212 34 56 78".
    return out.joinToString(" ")
}
