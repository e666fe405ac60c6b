/*
 * Collects a name and trade, makes the business in the cloud account and, when a local engine is
 * available and the box is ticked, also sets up a counter on this computer filed on the box shelf.
 * go() drives the whole path on the page's coroutine scope: create in the account, file on the
 * cloud shelf, optionally set up the counter and save its connection, then hand the resulting
 * Business to onNamed. Busy, problem and a made business are shared between go() and the form, so
 * the button label, whether it can be pressed and the retry after a failed local step all follow
 * from them.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxConnection
import au.ixterio.vantage.net.BoxShelf
import au.ixterio.vantage.net.Cloud
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.CloudShelf
import au.ixterio.vantage.net.LocalEngine
import au.ixterio.vantage.net.cloudId
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.Theme
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch

/** The way a business runs when its counter also runs on this computer. */
private const val ON_THIS_COMPUTER = "desktop"

/**
 * Naming a business: its name and trade make it in the account. Where this computer can run a
 * counter, the business can run here as well: the counter is set up with the same name, trade and
 * way once the account has made the business. [onCancel], when given, is shown as a way back;
 * [onMaking] is told when the making begins; [onNamed] gets the counter's business where the
 * counter runs here, otherwise the account's.
 */
@Composable
fun CloudNameBusinessPage(onCancel: (() -> Unit)? = null, onMaking: () -> Unit = {}, onNamed: (Business) -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var trade by remember { mutableStateOf("") }
    var here by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Made in the account, while the counter here failed: the next press carries on with it.
    var made by remember { mutableStateOf<Business?>(null) }
    // Both fields must have text once trimmed, so names of only spaces can't be sent; busy blocks
    // a second make while one is under way.
    val ready = name.trim().isNotEmpty() && trade.trim().isNotEmpty() && !busy

    fun go() {
        // After a failed local set-up, pressing again hands over the account's business without
        // making anything again.
        made?.let { onNamed(it); return }
        if (!ready) return
        busy = true; problem = null
        // onMaking is told before the account call, so it fires even if the making then fails.
        onMaking()
        val n = name.trim()
        val t = trade.trim()
        // A way is only sent when the box is ticked and the local engine is available now;
        // otherwise the account makes a business with no way.
        val way = if (here && LocalEngine.available) ON_THIS_COMPUTER else null
        scope.launch {
            // On failure the account's error is shown in words and the form can be used again;
            // nothing is filed.
            val biz = CloudAccount.createBusiness(n, t, way).getOrElse {
                problem = Cloud.words(it); busy = false; return@launch
            }
            val nb = CloudShelf.business(biz)
            var opens = nb
            if (way != null) {
                // The counter is filed on the shelf as a box of its own; a failed one leaves the
                // shelf as it was.
                val was = BoxShelf.beginAdding()
                val local = LocalEngine.setUp(n, t, way)
                local.onSuccess { f ->
                    val box = Business(
                        "box-${nb.cloudId}", f.name, t, "shippingbox",
                        theme = Theme(f.accent, f.paper, f.ink), onBox = true, tools = f.tools.map { it.id },
                    )
                    // The box is settled on the shelf and its address saved before it becomes what
                    // onNamed gets.
                    BoxShelf.settle(box.id)
                    BoxConnection.save(box, f.address)
                    opens = box
                }.onFailure { BoxShelf.cancelAdding(was) }
                if (local.isFailure) {
                    // The counter's error message is added when there is one; the business stays
                    // made and is kept in made, which turns the button to Carry on.
                    problem = "${n} is made, but it didn't start on this computer. " +
                        (local.exceptionOrNull()?.message ?: "")
                    made = nb; busy = false
                    return@launch
                }
            }
            busy = false
            onNamed(opens)
        }
    }

    Box(Modifier.fillMaxSize().background(Look.paper), Alignment.Center) {
        Column(
            Modifier.width(sdp(520f)).bSurface(22f).padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                // Titled for a first business when there is no way back, and as an added one
                // otherwise.
                T(if (onCancel == null) "Name your business" else "Add a business", Look.inter(32f, W.Black, -0.9f), Look.ink)
                T("Its name as customers know it, and what it does.", Look.inter(15f), Look.ink2)
            }
            NameField("Name", name, "Winner Chicken") { name = it; problem = null }
            NameField("Trade", trade, "Restaurant, cafe, plumber…") { trade = it; problem = null }
            // The choice is only shown where a local engine is available, and can't be changed
            // while making.
            if (LocalEngine.available) {
                Row(
                    Modifier.press(!busy, onClick = { here = !here }),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF(if (here) "checkmark.square.fill" else "square", 14f, if (here) Look.accent else Look.ink3)
                    T("Run it on this computer too", Look.inter(14f, W.Medium), Look.ink2)
                }
            }
            problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
            // The button stays pressable after a failed local step even if the fields are emptied,
            // since carrying on doesn't read them.
            val on = ready || made != null
            Row(
                Modifier.press(on, onClick = { go() }).height(sdp(44f))
                    .background(if (on) Look.accent else Look.rule, RoundedCornerShape(12.dp))
                    .padding(horizontal = sdp(20f)),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF("arrow.right", 13f, if (on) Look.onAccent else Look.ink3)
                T(
                    if (made != null) "Carry on" else if (busy) "Making it" else "Make the business",
                    Look.inter(15f, W.Semibold), if (on) Look.onAccent else Look.ink3,
                )
            }
            onCancel?.let {
                Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
                // Back is disabled while making, so the page can't be left halfway.
                Row(
                    Modifier.press(!busy, onClick = it),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF("chevron.left", 11f, Look.ink2)
                    T("Back", Look.inter(13f, W.Semibold), Look.ink2)
                }
            }
        }
    }
}

/**
 * A labelled single-line field; the hint sits behind the text while the value is empty, and each
 * edit goes to change, which on this page also clears the problem.
 */
@Composable
private fun NameField(label: String, value: String, hint: String, change: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        T(label.uppercase(), Look.inter(10.5f, W.Bold, 1.5f), Look.ink3)
        Box(
            Modifier.fillMaxWidth().heightIn(min = sdp(46f))
                .background(Look.paper, RoundedCornerShape(12.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp),
            Alignment.CenterStart,
        ) {
            if (value.isEmpty()) T(hint, Look.inter(15f), Look.ink3)
            BasicTextField(
                value, change, Modifier.fillMaxWidth(),
                textStyle = Look.inter(15f, color = Look.ink), singleLine = true,
                cursorBrush = SolidColor(Look.ink),
            )
        }
    }
}
