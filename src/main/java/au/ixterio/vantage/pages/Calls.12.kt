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

/** Outbound: ask the assistant to dial a number — who to call, their number,
 *  and what to say or find out. */
@Composable
fun AskToCallPage(b: Business, to: String = "", name: String? = null, reason: String = "", done: () -> Unit) {
    // A prefilled number is shown in grouped form. An empty one stays empty.
    var number by remember { mutableStateOf(if (to.isEmpty()) "" else spoken(to)) }
    var who by remember { mutableStateOf(name ?: "") }                    // free-text name / company filter
    var why by remember { mutableStateOf(reason) }
    var sending by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // known contacts + the picked one
    var people by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var picked by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once when the page enters composition. Until it returns, the list is empty and no
    // matches show.
    LaunchedEffect(Unit) { people = Phone.people(b) }

    // the label a picked contact puts in the Who field
    fun shown(p: JsonObject): String? = str(p, "name")

    // match list: none while the picked contact is still shown unchanged;
    // otherwise filter by name/company or by the typed number's digits
    val pk = picked
    val hits: List<JsonObject> = if (pk != null && shown(pk) == who && spoken(str(pk, "phone") ?: "") == number) {
        emptyList()                                                            // picked → no dropdown
    } else {
        val q = who.trim().lowercase(); val digits = number.filter { ch -> ch.isDigit() }
        // With nothing typed, the first four contacts are offered as suggestions. Typed input
        // shows at most five matches.
        if (q.isEmpty() && digits.isEmpty()) people.take(4)
        else people.filter { p ->
            val hay = ArrayList<String>(); str(p, "name")?.let { hay.add(it.lowercase()) }; str(p, "company")?.let { hay.add(it.lowercase()) }
            // Assumes the stored number starts with a three-character country prefix, e.g.
            // "+64211234567" becomes "0211234567", so a locally typed number can match. A contact
            // with no phone gives "0".
            val local = "0" + (str(p, "phone") ?: "").drop(3)                 // +61… → 0…
            (q.isNotEmpty()        && hay.any { it.contains(q) }) ||
            (digits.length >= 3    && local.contains(digits))
        }.take(5)
    }

    // Digits are counted on the formatted text, so prefix digits count too and separators do not.
    // The call also needs a non-blank reason.
    val enough = !sending && number.count { it.isDigit() } >= 8 && why.isNotBlank()
    // width-capped column
    Column(Modifier.widthIn(max = sdp(760f))) {
        SetHead("Have the assistant call", "It rings straight away. New people hear it's ${b.name}'s AI assistant and the call is recorded.")
        SetGroup("Who") {
            HwEntry("Search name/company or type the number", who, { who = it }, hint = "matches your callers — or type a number")
            hits.take(5).forEach { p ->
                Row(Modifier.fillMaxWidth().clickable {
                    // A contact with no name leaves the current Who text in place.
                    who = str(p, "name") ?: who
                    number = spoken(str(p, "phone") ?: "")
                    picked = p
                }.padding(vertical = sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T(str(p, "name") ?: "Caller", Look.inter(14f))
                        T(spoken(str(p, "phone") ?: ""), Look.mono(11f), Look.accent2)
                    }
                }
            }
            // use the typed text as the number
            Row(Modifier.fillMaxWidth().clickable {
                // Clearing the name and the pick means the typed text is not sent as a name and no
                // contact id goes with the call.
                number = spoken(who.trim()); who = ""; picked = null
            }.padding(vertical = sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                T("Use this as the number", Look.inter(14f, color = Look.accent2), Modifier.weight(1f))
                T("NZ 021… / 0800… / +64…", Look.mono(11f))
            }
            if (number.isNotEmpty()) T("Dialling ${spoken(number)}", Look.inter(12f), Look.accent2, Modifier.padding(top = sdp(4f)))
        }
        SetGroup("Why") {
            Column(Modifier.padding(vertical = sdp(12f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                T("What to say or find out.", Look.inter(12.5f), Look.ink3)
                BasicTextField(why, { why = it }, textStyle = Look.inter(13.5f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2), modifier = Modifier.fillMaxWidth().heightIn(min = sdp(110f))
                        .background(Look.rule, RoundedCornerShape(8.dp)).padding(sdp(8f)))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
            // dimmed until a call can be placed
            Box(Modifier.then(if (enough) Modifier else Modifier.alpha(0.5f))) {
                PageButton(if (sending) "Calling…" else "Call now", "phone.arrow.up.right", primary = true) {
                    // Dimming with alpha does not disable the button, so taps while the form is
                    // incomplete or a call is in flight land here and must be ignored.
                    if (!enough || sending) return@PageButton
                    scope.launch {
                        sending = true; problem = null
                        // only the exact picked row keeps its id; an edited name means a new
                        // recipient; the dedicated line is allowed automatically
                        val pk = picked
                        val pid = if (pk != null && str(pk, "phone") == spoken(number)
                                      && str(pk, "name") == who) str(pk, "id") else null
                        val auto = spoken(number) == Phone.MESSAGE_NUMBER
                        // A blank name is sent as null rather than as an empty string.
                        val wh = who.trim().ifEmpty { null }
                        problem = Phone.askToCall(b, number, why, wh, pid, auto)
                        // Cleared before done() so the button re-enables whether or not the call
                        // request failed.
                        sending = false
                        if (problem == null) done()      // dismiss only on success — errors stay visible
                    }
                }
            }
            PageButton("Cancel", null) { done() }
        }
        problem?.let { T(it, Look.inter(13f), Look.bad, Modifier.padding(top = sdp(8f))) }
    }
}

/** Groups a phone number's digits into short chunks for reading aloud. */
fun spoken(e164: String): String {
    // Only the digits are kept, so spaces, dots and "+" from an earlier formatting pass are
    // ignored and an already formatted number can be passed in again.
    val n = e164.filter(Char::isDigit)
    val body: String
    val out = ArrayList<String>()
    when {
        n.startsWith("+64") && n.length > 3 -> { out.add("+64"); body = n.drop(3) }
        n.startsWith("64")  && n.length > 2 -> { out.add("+64"); body = n.drop(2) }
        n.startsWith("0")                   -> { out.add("0");    body = n.drop(1) }
        else                                -> { body = n }
    }
    // A number with no recognised leading prefix comes back as its bare digits, ungrouped; empty
    // input gives "".
    if (out.isEmpty()) return body
    while (!body.substring(out.sumOf { it.length }).isEmpty()) {
        val rest = body.substring(out.sumOf { it.length })
        val joinsOnly = out.size > 1
        when {
            rest.length <= 2 -> {
                if (out.isEmpty()) out.add(rest)
                // a short tail joins the previous chunk
                else out[out.lastIndex] = out.last() + rest
            }
            joinsOnly -> { out.add(rest.chunked(2).joinToString(" ")); return out.joinToString(" · ") }
            rest.length <= 3 -> { out.add(rest); return out.joinToString(" · ") }
            rest.startsWith("3") -> { out.add(rest.take(5)); out.add(rest.drop(5).chunked(3).joinToString(" ")) }
            rest.length <= 5 -> { out.add(rest.substring(0, 3)); out.add(rest.substring(3)) }
            else -> { out.add(rest.take(3)); out.add(rest.drop(3).chunked(2).joinToString(" ")) }
        }
    }
    return out.joinToString(" ")
}
