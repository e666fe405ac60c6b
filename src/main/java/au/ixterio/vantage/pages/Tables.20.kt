package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import java.time.ZonedDateTime

@Composable
private fun FloorPlan(
    settings: Tables.Settings,
    spots: Map<String, Tables.Spot> = emptyMap(),
    next: Map<String, Tables.Booking> = emptyMap(),
    now: ZonedDateTime = Tables.now(),
    live: Boolean = true,
    editing: Boolean = false,
    selected: String? = null,
    tallest: Float? = null,
    tap: (String) -> Unit = {},
    move: (String, Tables.Pos) -> Unit = { _, _ -> }, // Given the square and its new position.
    resize: (String, Tables.Pos, Double, Double) -> Unit = { _, _, _, _ -> },
    resizeRoom: (Tables.Plan) -> Unit = {},
) {
    // Not remembered, so it is rebuilt from settings on every recomposition.
    val plan = Tables.plan(settings)
    // Held as state objects so the plan content can read and update them.
    val dragging = remember { mutableStateOf<String?>(null) }
    // Remembered without keys, so drag and resize state survives recomposition but resets when
    // FloorPlan leaves composition.
    val shift = remember { mutableStateOf(Offset.Zero) }
    val growing = remember { mutableStateOf<String?>(null) }
    val grow = remember { mutableStateOf(Sides()) }
    val roomGrow = remember { mutableStateOf<String?>(null) }
    val heldU = remember { mutableStateOf(1f) }
    // fillMaxWidth gives the box the full available width; its scope is passed last so the content
    // can read those constraints.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        floorPlanContent(
            plan, tallest, settings, editing,
            roomGrow, heldU,
            selected, tap,
            dragging, shift,
            growing, grow,
            move, spots,
            next, now,
            live, resize,
            resizeRoom,
            this,
        )
    }
}
