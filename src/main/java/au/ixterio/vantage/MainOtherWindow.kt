/*
 * Builds the window body inside platformWindow, whose open-file callback wraps the path in
 * Door.open and hands it to Door.dispatch. It settles a palette and a dark or light choice, maps
 * them to Material colours, and gives the palette, its ink as content colour, and the text size to
 * all content through composition locals. A focusable Box sees shortcuts first, shows setup, shell
 * or gate, then stacks overlays, caption buttons, a move strip and an update notice on top.
 */
package au.ixterio.vantage

import androidx.compose.ui.window.ApplicationScope

/*
 * Another version of the window body that main() once opened. It names what exists nowhere in
 * this program (platformWindow, Door, Local, Theme.vantage, JourneySetup, Shell, HouseGate, ...),
 * so it stays out of the build; main() opens the window of ComposableSingletonsMainKt.kt.
 */
private fun ApplicationScope.otherWindow() {
        platformWindow(this, onOpenFile = { path -> Door.dispatch(Door.open(path)) }) {
            // Local.palette is used when set; null falls back to Theme.vantage.
            val palette = Local.palette ?: Theme.vantage
            // Any other mode, null included, follows the system setting.
            val dark = when (Local.mode) {
                "dark" -> true
                "light" -> false
                else -> androidx.compose.foundation.isSystemInDarkTheme()
            }
            // Both branches map the palette the same way, and only the light or dark flag of the
            // colour set differs.
            val colors = if (dark) darkColors(
                primary = palette.ui,
                onPrimary = palette.label,
                background = palette.canvas,
                onBackground = palette.ink,
                surface = palette.surface,
                onSurface = palette.ink,
            ) else lightColors(
                primary = palette.ui,
                onPrimary = palette.label,
                background = palette.canvas,
                onBackground = palette.ink,
                surface = palette.surface,
                onSurface = palette.ink,
            )
            // MaterialTheme takes the mapped colours with the app's own typography and shapes.
            MaterialTheme(
                colors = colors,
                typography = vantageTypography(),
                shapes = vantageShapes(),
                content = {
                    CompositionLocalProvider(
                        vlocal provides palette,
                        LocalContentColor provides palette.ink,
                        LocalTextSize provides Local.textSize,
                    ) {
                        // Preview handlers see keys before the content does, and returning true
                        // consumes the key.
                        Box(Modifier.focusable().onPreviewKeyEvent { shortcut(it) }) {
                            // Appliance setup comes before everything, then the shell when a House
                            // session is on, and otherwise the gate.
                            if (!applianceOn) JourneySetup.ControlPanel()
                            else if (House.on) Shell()
                            else HouseGate.Gate {
                                // Inside the gate, a ready Airtable shows the counterparty step;
                                // otherwise onboarding runs with an empty completion callback.
                                if (Airtable.ready) HouseGate.CounterpartyGate()
                                else SetupWizard.Onboarding { }
                            }
                            // Box children stack in order, so each overlay below draws above the
                            // content before it.
                            SettingsSurface.Overlay()
                            PageStack.Overlay()
                            MoneyBack.Events()
                            LogInOver()
                            SignInApprovalOver()
                            Motion.OpeningOver()
                            // Caption buttons stay hidden while the opening plays.
                            if (!Motion.opening && (applianceOn || platformCloseSentinel())) {
                                // Aligned to the top-end corner of the full-size Box, the buttons
                                // draw over whatever content sits there.
                                Box(Modifier.align(Alignment.TopEnd)) { CaptionButtons() }
                            }
                            if (applianceOn) MoveStrip()
                            // Drawn last, the update notice sits above every overlay, 20 dp in
                            // from the bottom-end corner.
                            UpdateNotice(Modifier.align(Alignment.BottomEnd).padding(20.dp))
                        }
                    }
                },
            )
        }
}
