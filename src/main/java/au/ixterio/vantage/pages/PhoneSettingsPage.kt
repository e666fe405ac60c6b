/*
 * Shows and edits one business's phone settings against the box. A GET on phone loads the status,
 * a draft of the editable fields and the speed. Each save posts to the box and replaces all three
 * with the box's answer. The page composable owns every piece of state and hands the MutableState
 * holders to suspend helpers, which write results and errors back into them so the next draw shows
 * them. The draft is a mutable object: the text rows write straight into its fields, and the hours
 * rows edit its map of day codes to opening and closing times. Busy flags keep the Save, Connect
 * and speed taps from starting a second call while one is running.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** The days of the phone hours, by the code the box uses. */
internal val days = listOf("mon" to "Monday", "tue" to "Tuesday", "wed" to "Wednesday", "thu" to "Thursday",
    "fri" to "Friday", "sat" to "Saturday", "sun" to "Sunday")

/** A phone number grouped for reading, as the tables show it. */
internal fun spokenNumber(e164: String): String = spoken(e164)

/**
 * An extension on String compiles to a static method that takes that String, which is the same JVM
 * signature as spokenNumber above, so it needs its own JVM name. Both forms give the same
 * grouping.
 */
@JvmName("spokenNumberOf")
internal fun String.spokenNumber(): String = spoken(this)

/**
 * The receiver form of spoken has its own JVM name for the same reason, and it forwards to the
 * one-argument spoken.
 */
@JvmName("spokenOf")
internal fun String.spoken(): String = spoken(this)

/** POSTs a phone setting; the box answers with the phone's status, which replaces the page's status,
 *  draft and speed. False, with the problem set, when the box did not take it. */
internal suspend fun post(
    query: String,
    status: MutableState<JsonObject>,
    draft: MutableState<out PhoneDraft?>,
    speed: MutableState<Double?>,
    problem: MutableState<String?>,
    path: String,
    body: JsonObject,
): Boolean = try {
    // The path carries the business query, and 60 is passed as the wait for this call. When .obj
    // gives null, an empty object stands in, so status, draft and speed are still replaced.
    val j = Route.request("POST", "$path?$query", body, 60L).obj ?: buildJsonObject { }
    // Whatever came back becomes the status, so any problem field in it shows at the top of the
    // page on the next draw.
    status.value = j
    @Suppress("UNCHECKED_CAST")
    (draft as MutableState<PhoneDraft?>).value = PhoneDraft(j.obj("settings") ?: j)
    // Speed falls back in three steps: the settings' speed, then a top-level speed, then the speed
    // already held. An answer of {"speed": 1.1} with no settings gives 1.1, and an answer with
    // neither keeps the old value.
    speed.value = j.obj("settings").dbl("speed") ?: j.dbl("speed") ?: speed.value
    true
} catch (e: Exception) {
    // Any failure ends here as the page's problem text and a false result; status, draft and speed
    // keep what they had.
    problem.value = e.message ?: "That did not work just now. Try again in a moment."
    false
}

/** [post] under the name the passphrase save uses. */
internal suspend fun postPhoneSettings(
    query: String,
    status: MutableState<JsonObject>,
    draft: MutableState<out PhoneDraft?>,
    speed: MutableState<Double?>,
    problem: MutableState<String?>,
    path: String,
    body: JsonObject,
): Boolean = post(query, status, draft, speed, problem, path, body)

/**
 * Gives null when the receiver is null, the key is absent or its value is not an object, so
 * chained reads such as obj("settings").dbl("speed") stay null-safe.
 */
private fun JsonObject?.obj(k: String): JsonObject? = this?.get(k) as? JsonObject

/** The phone settings of a business: hours, transfer, the assistant, keys, the standby key,
 *  the owner's passphrase and the speed. */
@Composable
internal fun PhoneSettingsPage(b: Business, back: () -> Unit) {
    // This scope is tied to the page, so work launched from the buttons is cancelled when the page
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Every request names the business this way; for an id of 42, the load goes to
    // phone?business=42.
    val query = "business=${b.id}"
    val status = remember { mutableStateOf(JsonObject(emptyMap())) }
    // The draft starts empty so the rows draw blank before the load answers.
    val draft = remember { mutableStateOf(PhoneDraft(null)) }
    val speed = remember { mutableStateOf<Double?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // The phone keys are typed in fresh and are never filled from the box's answer.
    val sid = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val eleven = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val reconnecting = remember { mutableStateOf(false) }
    val connecting = remember { mutableStateOf(false) }
    val standby = remember { mutableStateOf("") }
    val savingKey = remember { mutableStateOf(false) }
    // Holds the standby key's result text and whether it went well; the flag picks the colour it
    // is shown in.
    val keyNote = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val passphrase = remember { mutableStateOf("") }
    val passSaved = remember { mutableStateOf<String?>(null) }
    val savingSpeed = remember { mutableStateOf(false) }
    // Keyed on the business id, so opening another business loads again. Cancellation is rethrown
    // so that leaving the page does not show up as a problem.
    LaunchedEffect(b.id) {
        runCatching { Route.get("phone?$query").obj }.onFailure {
            if (it is CancellationException) throw it
            problem.value = it.message ?: "That did not work just now. Try again in a moment."
        }.getOrNull()?.let { j ->
            status.value = j
            // Uses the same settings-or-whole-answer rule as post.
            draft.value = PhoneDraft(j.obj("settings") ?: j)
            // Here speed comes only from the settings object; when that has none, speed stays null
            // and no speed choice is drawn bold.
            speed.value = j.obj("settings").dbl("speed")
        }
    }
    // Read on each draw. The rows below write into this object, and when a later load or save
    // swaps in a new draft, the next draw reads that one.
    val d = draft.value
    Column(Modifier.fillMaxSize().padding(top = 32.dp, end = sdp(24f)),
        verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
        T("‹ Calls", Look.inter(13f, W.Medium), Look.ink3, Modifier.press(onClick = back))
        PageHeader(b.name, "Phone settings")
        // A problem string in the box's status shows above the fields, separately from the page's
        // own problem line at the bottom.
        status.value.str("problem")?.let { T(it, Look.inter(13f), Look.warn) }
        // Each row writes the typed text straight into the draft's field; nothing reaches the box
        // until Save.
        Line("Assistant's name", d.assistantName) { d.assistantName = it }
        Line("Your name", d.ownerName) { d.ownerName = it }
        Line("About the business", d.about) { d.about = it }
        Line("What you sell", d.sales) { d.sales = it }
        Line("Transfer calls to", d.transferTo) { d.transferTo = it }
        Line("Backup number", d.backupTo) { d.backupTo = it }
        T("Hours", Look.inter(12f, W.Semibold), Look.ink3)
        // Days run Monday to Sunday. The hours map is keyed by the short code, and a missing or
        // null entry means the day is closed.
        days.forEach { (code, name) ->
            val h = d.hours[code]
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
                T(name, Look.inter(13f), Look.ink, Modifier.width(sdp(100f)))
                // Opening a closed day starts it at 09:00 to 17:00.
                if (h == null) T("Closed · open it", Look.inter(13f), Look.accent, Modifier.press { d.hours[code] = "09:00" to "17:00" })
                else {
                    // Each box replaces one half of the pair and keeps the other, so changing the
                    // opening time of 09:00–17:00 to 08:30 gives 08:30–17:00. Times are kept
                    // exactly as typed.
                    Box(h.first) { d.hours[code] = it to h.second }
                    Box(h.second) { d.hours[code] = h.first to it }
                    // Closing a day stores null for it rather than removing the key.
                    T("Close", Look.inter(12.5f), Look.ink3, Modifier.press { d.hours[code] = null })
                }
            }
        }
        // The flag is set before the launch, so a second tap during the save starts nothing.
        PageButton(if (saving.value) "Saving…" else "Save", "checkmark") {
            if (!saving.value) { saving.value = true; scope.launch { savePhoneSettings(d, query, status, draft, speed, problem, saved, saving) } }
        }
        saved.value?.let { T(it, Look.inter(12.5f), Look.ink2) }
        T("Speed", Look.inter(12f, W.Semibold), Look.ink3)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f))) {
            // These are fixed choices, and the one equal to the current speed is drawn bold; 1.0
            // is shown as 1.0×. A tap sets the speed on screen before the box is asked, and taps
            // are ignored while a speed save is running.
            listOf(0.9, 1.0, 1.1, 1.2).forEach { v ->
                T("${v}×", Look.inter(13f, if (speed.value == v) W.Bold else W.Medium), if (speed.value == v) Look.ink else Look.accent,
                    Modifier.press { if (!savingSpeed.value) { savingSpeed.value = true; speed.value = v; scope.launch { setSpeed(query, v, problem, savingSpeed) } } })
            }
        }
        T("Phone keys", Look.inter(12f, W.Semibold), Look.ink3)
        // These key fields are sent only by Connect.
        Line("Twilio account SID", sid.value) { sid.value = it }
        Line("Twilio auth token", token.value) { token.value = it }
        Line("Phone number", number.value) { number.value = it }
        Line("ElevenLabs key", eleven.value) { eleven.value = it }
        Line("Twilio region token (optional)", region.value) { region.value = it }
        // Uses the same guard as Save: the flag is set before the launch, so repeat taps start
        // nothing.
        PageButton(if (connecting.value) "Connecting…" else "Connect", "link") {
            if (!connecting.value) { connecting.value = true; scope.launch { connectPhoneSettings(sid, token, number, eleven, region, query, status, draft, speed, problem, reconnecting, connecting) } }
        }
        T("Standby key", Look.inter(12f, W.Semibold), Look.ink3)
        Line("Key", standby.value) { standby.value = it }
        PageButton(if (savingKey.value) "Saving…" else "Save the key", "key") {
            if (!savingKey.value) scope.launch { saveStandbyKey(query, status, draft, speed, problem, standby, savingKey, keyNote) }
        }
        // The result is shown in plain text when it went well and in the warning colour when it
        // did not.
        keyNote.value?.let { (words, ok) -> T(words, Look.inter(12.5f), if (ok) Look.ink2 else Look.bad) }
        T("Owner's passphrase", Look.inter(12f, W.Semibold), Look.ink3)
        Line("Passphrase", passphrase.value) { passphrase.value = it }
        PageButton("Save the passphrase", "lock") {
            @Suppress("UNCHECKED_CAST")
            scope.launch { savePassphrase(passphrase, query, status, draft as MutableState<PhoneDraft?>, speed, problem, passSaved) }
        }
        passSaved.value?.let { T(it, Look.inter(12.5f), Look.ink2) }
        // One problem line serves every section, so it shows the latest failure from any load or
        // save on the page.
        problem.value?.let { T(it, Look.inter(12.5f), Look.bad) }
    }
}

/**
 * A labelled single-line text field that fills the width.
 */
@Composable
private fun Line(label: String, value: String, set: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
        T(label, Look.inter(12f, W.Medium), Look.ink3)
        BasicTextField(value, set, Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(8.dp)).padding(sdp(8f)), textStyle = Look.inter(13.5f), singleLine = true)
    }
}

/**
 * A narrow single-line field for one opening or closing time; it accepts any text.
 */
@Composable
private fun Box(value: String, set: (String) -> Unit) {
    BasicTextField(value, set, Modifier.width(sdp(70f)).background(Look.paper, RoundedCornerShape(8.dp)).padding(sdp(6f)), textStyle = Look.inter(13f), singleLine = true)
}
