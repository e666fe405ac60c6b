/*
 * Builds and runs the application's main window. It sizes the window to the screen, picks
 * undecorated custom chrome or system chrome from WinChrome.mode, and passes key events to
 * shortcut. Effects that run once on entry wire shared singletons to this window: input timestamps
 * and start-up for Updates, the account check, the ConnectLink window, the minimum size, the
 * taskbar identity, the bring-to-front hook and focus tracking. The content stacks ControlPanel
 * and overlays in one Box, with later children drawn on top. With custom chrome it also adds a 32
 * dp drag strip, caption buttons and resize edges.
 */
package au.ixterio.vantage

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import au.ixterio.vantage.data.Notify
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.pages.Focus
import au.ixterio.vantage.pages.LogInOver
import au.ixterio.vantage.pages.SignInApprovalOver
import au.ixterio.vantage.shell.CaptionButtons
import au.ixterio.vantage.shell.ConnectLink
import au.ixterio.vantage.shell.ControlPanel
import au.ixterio.vantage.shell.LiveOpening
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.ResizeEdges
import au.ixterio.vantage.shell.TaskbarIdentity
import au.ixterio.vantage.shell.ToolReport
import au.ixterio.vantage.shell.WinChrome
import au.ixterio.vantage.shell.dragsWindow
import au.ixterio.vantage.shell.isMaximised
import au.ixterio.vantage.shell.railWide
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.update.UpdateNotice
import au.ixterio.vantage.update.Updates

import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

import kotlin.math.min

internal object ComposableSingletonsMainKt {
    /**
     * The start size keeps a 48 px margin inside the usable screen area. On a 1366x728 area, w =
     * min(1512, 1318) = 1318 and h = min(944, 680) = 680. The window is then centred.
     */
    val `lambda$-1939451692`: @Composable ApplicationScope.() -> Unit = {
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        val w = min(1512, screen.width - 48)
        val h = min(944, screen.height - 48)
        val state = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(w.dp, h.dp)
        )
        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            title = "Vantage",
            icon = painterResource("img/vantage-pocket-mark.png"),
            undecorated = WinChrome.mode == WinChrome.Mode.Custom,
            onPreviewKeyEvent = { e -> shortcut(e) }
        ) {
            // The Unit key makes this run once while the window stays composed. Updates.start
            // receives this effect's coroutine scope, so that scope is cancelled when the window
            // leaves composition.
            LaunchedEffect(Unit) {
                // Any key, mouse or wheel input counts as user activity.
                Toolkit.getDefaultToolkit().addAWTEventListener(
                    { Updates.lastInput = System.currentTimeMillis() },
                    AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK
                )
                Updates.start(this)
            }
            LaunchedEffect(Unit) {
                DigiAccount.checkOnOpening()
            }
            LaunchedEffect(Unit) {
                ConnectLink.window = window
                ToolReport.onOpening()
            }
            // Keyed on both values, so it runs again whenever either changes. A link that arrives
            // before a business is set waits, then opens Connectors once Nav.business becomes
            // non-null.
            LaunchedEffect(ConnectLink.pending, Nav.business) {
                if (ConnectLink.pending != null && Nav.business != null) {
                    Nav.go(PanelSection.Connectors)
                }
            }
            LaunchedEffect(Unit) {
                // Custom chrome uses a larger floor that still fits the screen. On a 1280x720 area
                // it becomes 1232x672. System chrome uses a fixed 640x480.
                window.minimumSize = if (WinChrome.mode == WinChrome.Mode.Custom) {
                    Dimension(min(1320, screen.width - 48), min(800, screen.height - 48))
                } else {
                    Dimension(640, 480)
                }
                TaskbarIdentity.window(window)
            }
            // Refreshed on every recomposition, before AppSettings.dark is read on the next line.
            AppSettings.systemDark = isSystemInDarkTheme()
            val dark = AppSettings.dark
            // Keyed by dark, so the chrome is attached again each time the theme flips. The 32f
            // matches the 32 dp title strip drawn below.
            DisposableEffect(dark) {
                WinChrome.attach(window, 32f, dark)
                onDispose { }
            }
            LaunchedEffect(Unit) {
                // The work runs later on the AWT event thread. Clearing only the ICONIFIED bit
                // restores a minimised window and keeps other bits. For example, MAXIMIZED_BOTH
                // plus ICONIFIED, 6 or 1 = 7, becomes 6, so the window comes back still maximised.
                Notify.bringToFront = {
                    EventQueue.invokeLater {
                        window.isVisible = true
                        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
                        window.toFront()
                        window.requestFocus()
                    }
                }
                window.addWindowFocusListener(object : WindowFocusListener {
                    override fun windowGainedFocus(e: WindowEvent?) {
                        Focus.active = true
                    }

                    override fun windowLostFocus(e: WindowEvent?) {
                        Focus.active = false
                    }
                })
            }
            // Copied on each recomposition, so Nav sees the current width of the window state in
            // dp.
            Nav.windowWidth = state.size.width.value
            Box(Modifier.fillMaxSize()) {
                ControlPanel()
                LogInOver()
                // Remembered inside the Box, so LiveOpening shows only until its callback clears
                // the flag, and it stays hidden on later recompositions.
                var opening by remember { mutableStateOf(true) }
                if (opening) {
                    LiveOpening { opening = false }
                }
                SignInApprovalOver()
                UpdateNotice(Modifier.align(Alignment.BottomEnd).padding(20.dp))
                val chrome = WinChrome.mode
                if (chrome != WinChrome.Mode.System) {
                    // With a wide rail, the first 210 dp can drag the window and the next 46 dp
                    // cannot. The weighted box takes the rest of the width up to the buttons, or
                    // up to WinChrome.rightInset in the other non-System mode.
                    Row(Modifier.fillMaxWidth().height(32.dp)) {
                        if (Nav.business != null && railWide) {
                            Box(Modifier.width(210.dp).fillMaxHeight().dragsWindow(window))
                            Spacer(Modifier.width(46.dp))
                        }
                        Box(Modifier.weight(1f).fillMaxHeight().dragsWindow(window))
                        if (chrome == WinChrome.Mode.Custom) {
                            CaptionButtons(window)
                        } else {
                            Spacer(Modifier.width(WinChrome.rightInset.dp))
                        }
                    }
                }
                // Edges are shown only in custom mode and only while the window is not maximised.
                if (chrome == WinChrome.Mode.Custom && !isMaximised()) {
                    ResizeEdges()
                }
            }
        }
    }
}
