package au.ixterio.vantage.pages

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack

/** Route a connectCard tool tap to the right surface:
 *    • mail (gmail/icloud/outlook) → the MailConnectSheet
 *    • everything else → OneClickFlow, which pushes the ConnectPage for the tool.
 *      `done` closes the business page. */
fun connectTool(b: Business, kind: String, back: String = "Home", done: () -> Unit) {
    // Only these three kinds are mail; outlook is passed on as "microsoft", and any other kind
    // gives null.
    val mailProvider = mapOf("gmail" to "gmail", "icloud" to "icloud", "outlook" to "microsoft")[kind]
    // The sheet pops itself off the stack before done runs.
    if (mailProvider != null) { Mail.setTarget(b); PageStack.push(back) { MailConnectSheet(mailProvider) { PageStack.back(); done() } } }
    else {
        BoxConnectors.setTarget(b)
        // Hand the tool to OneClickFlow; its callback opens the ConnectPage, `done` is passed through.
        OneClickFlow.connect(kind, {
            PageStack.push(back) { ConnectPage(kind) { PageStack.back(); done() } }
        }, done)
    }
}
