package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import kotlinx.serialization.json.JsonObject

// WebStep builds the website chat step. It lists the sites already added with their lines to copy,
// shows the setup steps and the address field, and the actions that add a site.
// Members used here but declared elsewhere in the file:
//   private fun Steps(steps: List<String>)
//   private fun Field(label: String, hint: String, icon: String, text: String, set: (String) -> Unit, secret: Boolean, submit: () -> Unit)
//   private fun CopyWell(label: String, text: String, maxLines: Int)
//   private fun Actions(label: String, ready: Boolean, working: Boolean, go: () -> Unit, extra: @Composable RowScope.() -> Unit)
//   private fun Problem(p: String?)
//   private fun go(scope: CoroutineScope, working: MutableState<Boolean>, site: MutableState<String>, problem: MutableState<String?>, done: () -> Unit, made: MutableState<WebStepSite?>)
//   class WebStepSite(val site: String, val script: String)

@Composable
private fun WebStep(info: JsonObject, done: () -> Unit) {
    // Recomputed from info on every recomposition; only made, site, working and problem persist in
    // remembered state.
    val had = info.list("sites").mapNotNull {
        // A site with no script has nothing to copy, so it is left out entirely.
        val s = it.str("script") ?: return@mapNotNull null
        // The name falls back to label, then to "your website", so each copy field always has a
        // heading.
        WebStepSite(it.str("site") ?: it.str("label") ?: "your website", s)
    }
    // The line for the address just added: shown first, above the ones already there.
    val made = remember { mutableStateOf<WebStepSite?>(null) }
    val site = remember { mutableStateOf("") }; val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope()
    /** added first, without repeating one already listed below. */
    val shown = listOfNotNull(made.value) + had.filter { it.site != made.value?.site }
    // With nothing added yet, the intro text replaces the steps, and the wording below asks for a
    // first address rather than another.
    if (shown.isEmpty()) {
        T("A small \"Message us\" button on your website. Visitors write; you answer here, and they see it on the page straight away.", Look.inter(14f), Look.ink2)
    } else {
        Steps(listOf(
            "Copy the line for your website.",
            "Paste it on every page, just before </body>. Site builders call this custom code, or code in the footer.",
            "Open your website: a \"Message us\" button shows bottom right. Chats come into Inbox under Website chat.",
        ))
        // One copy field per site, the one just added first.
        for (w in shown) CopyWell(label = w.site, text = w.script)
    }
    val siteLabel = if (shown.isEmpty()) "Your website's address" else "Another website"
    // The keyboard submit runs the same go as the button.
    Field(siteLabel, "yourbusiness.com.au", "globe", site.value, { site.value = it }, false, { go(scope, working, site, problem, done, made) })
    Problem(problem.value)
    // The button is ready once the address holds a dot: "shop.com" qualifies, "localhost" does
    // not.
    Actions(
        label = if (shown.isEmpty()) "Make my chat line" else "Add this website",
        ready = site.value.contains("."),
        working = working.value,
        go = { go(scope, working, site, problem, done, made) },
        // Done is offered once there is at least one site.
        extra = { if (shown.isNotEmpty()) PillButton("Done", "checkmark") { done() } },
    )
}
