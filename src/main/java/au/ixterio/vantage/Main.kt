package au.ixterio.vantage

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application

import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.dev.measure
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.net.House
import au.ixterio.vantage.net.LocalEngine
import au.ixterio.vantage.net.NumberSearch
import au.ixterio.vantage.net.PairTest
import au.ixterio.vantage.net.ShelfTest
import au.ixterio.vantage.net.SignInAsk
import au.ixterio.vantage.pages.AgentPicture
import au.ixterio.vantage.pages.LogInOver
import au.ixterio.vantage.pages.Machines
import au.ixterio.vantage.pages.Mail
import au.ixterio.vantage.pages.Messages
import au.ixterio.vantage.pages.MoneyBack
import au.ixterio.vantage.pages.SearchPanel
import au.ixterio.vantage.pages.SignInApprovalOver
import au.ixterio.vantage.shell.AgentsPreviewShell
import au.ixterio.vantage.shell.CafePreviewShell
import au.ixterio.vantage.shell.CaptionButtons
import au.ixterio.vantage.shell.ConnectLink
import au.ixterio.vantage.shell.ControlPanel
import au.ixterio.vantage.shell.LiveOpening
import au.ixterio.vantage.shell.MoneyPreviewShell
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.TaskbarIdentity
import au.ixterio.vantage.shell.railWide
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Theme
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.update.UpdateNotice
import au.ixterio.vantage.update.Updates

import java.io.File

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.EncodedImageFormat

/**
 * Vantage desktop entry point: command-line self-tests and tools, otherwise the application window.
 */
fun main(args: Array<String>) {
    // Settings, session and businesses load before the first frame.
    AppSettings.load()
    House.load()
    Businesses.load()
    // Self-tests exit with their result code.
    if (args.contains("--selftest")) exitProcess(BoxSignIn.selfTest())
    if (args.contains("--update-test")) exitProcess(Updates.selfTest())
    if (args.contains("--inbox-test")) exitProcess(Mail.selfTest())
    if (args.contains("--messages-test")) exitProcess(Messages.selfTest())
    if (args.contains("--shelf-test")) exitProcess(ShelfTest.run())
    // --pair-test needs a following value, and indexing past the end throws when it is the last
    // argument.
    if (args.contains("--pair-test")) exitProcess(PairTest.run(args[args.indexOf("--pair-test") + 1]))
    if (args.contains("--link-test")) exitProcess(ConnectLink.selfTest())
    if (args.contains("--number-search-test")) exitProcess(NumberSearch.selfTest())
    // Self-test flags are checked first, so any of them wins over --snap. Snapshots also run
    // before ConnectLink.start and LocalEngine.startAll, so no engines or shutdown hook exist
    // while they render.
    if (args.contains("--snap")) return snap(args) // Visual verification: render off-screen, save a PNG, exit.
    // Writes one agent icon as a JPEG.
    if (args.contains("--icon-jpeg")) {
        // --icon-jpeg needs a following path.
        val out = args[args.indexOf("--icon-jpeg") + 1]
        File(out).writeBytes(AgentPicture.Icon(23).jpeg("digiscout")!!)
        return println("ok $out")
    }
    // Prints the width one string lays out to on the Compose canvas.
    if (args.contains("--measure")) return println("compose ${measure("The agent from Brightline called Jordan regarding a previous voicemail and fixed voice settings.", 17.4f)}")
    // A false result ends main before engines start or any window opens.
    if (!ConnectLink.start(args)) return
    TaskbarIdentity.process()
    LocalEngine.startAll()
    // Engines also stop on exitProcess and on other JVM exits.
    Runtime.getRuntime().addShutdownHook(Thread { LocalEngine.stopAll() })
    application {
        // The window and everything in it.
        ComposableSingletonsMainKt.`lambda$-1939451692`(this)
    }
}

/** Keyboard shortcuts for the window. */
internal fun shortcut(e: KeyEvent): Boolean {
    if (e.type != KeyEventType.KeyDown) return false
    // When no prompt is open, Escape falls through to the checks below.
    if (e.key == Key.Escape && SignInAsk.close()) return true // An open sign-in prompt takes Escape first.
    // Returning false passes the key on to the focused content. Escape is not handled here, and
    // only Ctrl+K can reach the toggle below.
    if (SearchPanel.open && e.key != Key.K) return false // With the search panel open, only K gets through.
    // The page stack gets Escape before MoneyBack, and MoneyBack.go runs only when back() returns
    // false.
    if (e.key == Key.Escape) return PageStack.back() || MoneyBack.go()
    if (!e.isCtrlPressed) return false
    val biz = Nav.business
    // Gives 0 for Ctrl+1 and 8 for Ctrl+9, and -1 for any other key.
    val num = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine).indexOf(e.key)
    // With a business open, Ctrl+digit is always consumed, even when that section number doesn't
    // exist. Without a business, digits fall through and return false.
    if (num >= 0 && biz != null) {
        biz.sections.getOrNull(num)?.let { Nav.go(it) } // Ctrl+1..9 open the business's sections in order.
        return true
    }
    // When SearchPanel.on(biz) is false, Ctrl+K goes to the lobby instead.
    if (e.key == Key.K) { if (SearchPanel.on(biz)) SearchPanel.open = !SearchPanel.open else Nav.lobby(); return true }
    if (e.key == Key.Comma) {
        if (biz != null) Nav.go(PanelSection.Settings) else Nav.setSettingsFromLobby(true) // Without a business, settings open over the lobby.
        return true
    }
    // Ctrl+Shift+S flips the sidebar and saves at once.
    if (e.key == Key.S && e.isShiftPressed) { AppSettings.setSidebar(if (railWide) "folded" else "wide"); AppSettings.save(); return true }
    return false
}

// VANTAGE_PAYMENTS_SAMPLE, VANTAGE_CARDS_SAMPLE, VANTAGE_MONEY_SAMPLE and VANTAGE_CLAUDE_LOGIN show illustrated previews when no House session exists.

/** Off-screen render of one view, configured by flags, saved as a PNG. */
private fun snap(args: Array<String>) {
    // Gives null when the flag is absent or is the last argument.
    fun arg(k: String) = args.indexOf(k).let { if (it >= 0) args.getOrNull(it + 1) else null }
    // --snap needs a following path, and a missing one throws.
    val out = arg("--snap")!!
    // Size is "WxH" in unscaled units. A value without an "x", or one that isn't numeric, throws.
    val (w, h) = (arg("--size") ?: "1512x944").split("x").map { it.toInt() }
    val scale = arg("--scale")?.toFloat() ?: 2f
    if (args.contains("--dark")) AppSettings.setAppearance("dark")
    // With both --dark and --light, light wins because it is set last.
    if (args.contains("--light")) AppSettings.setAppearance("light")
    arg("--text")?.let { AppSettings.setTextSize(it) }
    Motion.setStill(!args.contains("--motion")) // --motion renders with animation running; otherwise still.
    // All loads finish before the scene is built.
    runBlocking { Businesses.refresh(); Quotes.loadOwing(); AgentWatch.check(); Pulse.load(); Machines.load(force = true) }
    // A sample business for previewing sub-panels.
    val cafe = Business("box-ember-rye", "Ember & Rye", "", "shippingbox.fill",
        theme = Theme("#9A3412", "#F5F1EA", "#1C1917"),
        enabled = true, sections = listOf("kitchen", "tables", "inbox", "payments"))
    // The payments and cards samples need exactly "1", while the money sample accepts any value.
    val moneySample = System.getenv("VANTAGE_PAYMENTS_SAMPLE") == "1"
        || System.getenv("VANTAGE_CARDS_SAMPLE") == "1"
        || System.getenv("VANTAGE_MONEY_SAMPLE") != null
    val loginSample = System.getenv("VANTAGE_CLAUDE_LOGIN") != null
    // The id is looked up among loaded businesses first, then the sample cafe, then ixterio, but
    // only when a sample variable is set. An unknown id lands nowhere.
    arg("--business")?.let { id ->
        (Businesses.all.firstOrNull { it.id == id } ?: cafe.takeIf { it.id == id }
            ?: Business.ixterio.takeIf { (moneySample || loginSample) && it.id == id })?.let(Nav::land) }
    // Section names match without regard to case, and an unknown name is ignored.
    arg("--section")?.let { s -> PanelSection.entries.firstOrNull { it.name.equals(s, true) }?.let(Nav::setSection) }
    if (args.contains("--lobby-settings")) Nav.setSettingsFromLobby(true)
    Nav.setWindowWidth(w)
    // Pixel size is the unscaled size times scale cut to an integer, so the defaults give a
    // 3024x1888 image at density 2.
    val scene = ImageComposeScene(w * scale.toInt(), h * scale.toInt(), Density(scale)) {
        Box(Modifier.fillMaxSize()) {
            if (Nav.business?.id == "box-ember-rye") { CafePreviewShell() }
            else if (moneySample && !House.on && Nav.business?.id == "ixterio") { MoneyPreviewShell() }
            else if (loginSample && !House.on && Nav.business?.id == "ixterio") { AgentsPreviewShell() }
            else ControlPanel()
            LogInOver()
            arg("--opening")?.toDoubleOrNull()?.let { LiveOpening(it) {} } // One moment of the opening, for the harness.
            SignInApprovalOver()
            UpdateNotice(Modifier.align(Alignment.BottomEnd).padding(20.dp))
            Box(Modifier.align(Alignment.TopEnd)) { CaptionButtons(null) }
        }
    }
    val wait = arg("--wait")?.toDouble() ?: 6.0
    var nanos = 0L
    // Frames run for wait seconds at ten per second, never fewer than 40. The default 6.0 gives 60
    // frames, and 2 is raised to 40, which is four seconds.
    for (i in 0 until (wait * 10).toInt().coerceAtLeast(40)) { scene.render(nanos); nanos += 100_000_000; Thread.sleep(100) } // Frames advance in real time so loads and animations progress.
    // Coordinates are given unscaled and multiplied by `scale`.
    arg("--clicks")?.let { spec ->
        for (c in spec.split(";").filter { it.isNotBlank() }) {
            // Clicks are "x,y" pairs separated by ";". At scale 2, "100,200" lands at pixel
            // 200,400.
            val (x, y) = c.split(",").map { it.trim().toFloat() * scale }
            val at = Offset(x, y)
            // A click in three parts: arrive, press, release, then let the scene settle before the next click.
            scene.sendPointerEvent(PointerEventType.Move, at); scene.render(nanos); nanos += 16_000_000
            scene.sendPointerEvent(PointerEventType.Press, at); scene.render(nanos); nanos += 80_000_000
            scene.sendPointerEvent(PointerEventType.Release, at)
            // Settle time is in milliseconds, at 100 ms per frame. The default 3000 gives 30
            // frames, and values under 100 still give one.
            for (i in 0 until ((arg("--settle")?.toIntOrNull() ?: 3000) / 100).coerceAtLeast(1)) {
                scene.render(nanos); nanos += 100_000_000; Thread.sleep(100) // Let what the click caused settle.
            }
        }
    }
    // A context-menu gesture: secondary press and release at one point.
    arg("--rclick")?.let { spec ->
        val (x, y) = spec.split(",").map { it.trim().toFloat() * scale }
        val at = Offset(x, y)
        scene.sendPointerEvent(PointerEventType.Move, at); scene.render(nanos); nanos += 16_000_000
        scene.sendPointerEvent(
            PointerEventType.Press, at,
            buttons = PointerButtons(isSecondaryPressed = true),
            button = PointerButton.Secondary,
        )
        scene.render(nanos); nanos += 80_000_000
        scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Secondary)
        // Scene time moves 100 ms per frame while only 50 ms of real time passes.
        for (i in 0 until 10) { scene.render(nanos); nanos += 100_000_000; Thread.sleep(50) } // The menu opens and settles before the frame.
    }
    // Hover: move to a point, dwell, then photograph.
    arg("--hover")?.let { spec ->
        val (x, y) = spec.split(",").map { it.trim().toFloat() * scale }
        // Starting 2 pixels up and left makes the final Move a real change of position.
        scene.sendPointerEvent(PointerEventType.Move, Offset(x - 2f, y - 2f)); scene.render(nanos); nanos += 16_000_000
        scene.sendPointerEvent(PointerEventType.Move, Offset(x, y))
        for (i in 0 until 10) { scene.render(nanos); nanos += 50_000_000; Thread.sleep(50) }
    }
    // Wheel: x, y and a number of scroll ticks at that point.
    arg("--wheel")?.let { spec ->
        val p = spec.split(",").map { it.trim().toFloat() }
        val at = Offset(p[0] * scale, p[1] * scale)
        scene.sendPointerEvent(PointerEventType.Move, at); scene.render(nanos); nanos += 16_000_000
        // The third field is the tick count, raised to at least one and left unscaled. A missing
        // third field throws.
        for (i in 0 until p[2].toInt().coerceAtLeast(1)) {
            scene.sendPointerEvent(PointerEventType.Scroll, at, scrollDelta = Offset(0f, 1f))
            scene.render(nanos); nanos += 16_000_000
        }
        for (i in 0 until 20) { scene.render(nanos); nanos += 50_000_000; Thread.sleep(30) } // Let the scroll settle.
    }
    // Press and drag in twenty interpolated moves; release only when the fifth field is "drop".
    arg("--drag")?.let { spec ->
        val p = spec.split(",")
        // The last of the twenty moves lands exactly on x2,y2.
        val (x1, y1, x2, y2) = p.take(4).map { it.trim().toFloat() * scale }
        scene.sendPointerEvent(PointerEventType.Move, Offset(x1, y1)); scene.render(nanos); nanos += 16_000_000
        scene.sendPointerEvent(PointerEventType.Press, Offset(x1, y1)); scene.render(nanos); nanos += 16_000_000
        for (i in 1..20) {
            scene.sendPointerEvent(PointerEventType.Move, Offset(x1 + (x2 - x1) * i / 20f, y1 + (y2 - y1) * i / 20f))
            scene.render(nanos); nanos += 16_000_000
        }
        // Without "drop" the pointer stays pressed, so the frame shows the drag mid-gesture.
        if (p.getOrNull(4) == "drop") scene.sendPointerEvent(PointerEventType.Release, Offset(x2, y2))
        // No sleep here, so only scene time advances.
        for (i in 0 until 10) { scene.render(nanos); nanos += 50_000_000 }
    }
    val img = scene.render(nanos)
    File(out).writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    scene.close()
    println("ok $out")
    // Ends the process here, so nothing after snap in main runs.
    exitProcess(0)
}
