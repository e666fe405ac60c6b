package au.ixterio.vantage.shell

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import au.ixterio.vantage.data.Businesses
import java.time.LocalDateTime

/**
 * Starts at the time this file's state is first loaded, not when the lobby is first shown.
 */
private var nowDelegate = mutableStateOf<LocalDateTime>(LocalDateTime.now())

/**
 * Each property wraps a private Compose state, so reads during composition recompose when it is
 * set.
 */
internal var now: LocalDateTime
    get() = nowDelegate.value
    set(v) { nowDelegate.value = v }

/** The lobby's height. */
private var heightDelegate = mutableStateOf<Int>(0)

internal var height: Int
    get() = heightDelegate.value
    set(v) { heightDelegate.value = v }

/** The tile being dragged, and the slot order while a drag is live. */
private var draggingDelegate = mutableStateOf<String?>(value = null)

internal var dragging: String?
    get() = draggingDelegate.value
    set(v) { draggingDelegate.value = v }

/**
 * settle() saves this order only when it is non-null.
 */
private var liveDelegate = mutableStateOf<List<String>?>(value = null)

internal var live: List<String>?
    get() = liveDelegate.value
    set(v) { liveDelegate.value = v }

/** Where the tile was grabbed. */
private var grabDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var grab: Offset
    get() = grabDelegate.value
    set(v) { grabDelegate.value = v }

/** The finger's position. */
private var pointerDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var pointer: Offset
    get() = pointerDelegate.value
    set(v) { pointerDelegate.value = v }

/** Where the lobby's contents sit. */
private var originDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var origin: Offset
    get() = originDelegate.value
    set(v) { originDelegate.value = v }

/** Where the tile grid sits inside the lobby. */
private var gridDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var grid: Offset
    get() = gridDelegate.value
    set(v) { gridDelegate.value = v }

/** Whether the lobby is showing the add-business flow. */
private var addingBusinessDelegate = mutableStateOf<Boolean>(value = false)

internal var addingBusiness: Boolean
    get() = addingBusinessDelegate.value
    set(v) { addingBusinessDelegate.value = v }

/** Keeps a pending reorder, then clears the live order and the dragged tile. */
private fun settle() {
    // A null live order means no reorder is pending, so nothing is kept and a repeated call only
    // clears state.
    live?.let {
        Businesses.keepOrder(it)
    }
    live = null
    dragging = null
}
