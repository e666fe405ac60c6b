package au.ixterio.vantage.theme

/**
 * The Belvedere palette as literal records. The values are written out rather than
 * derived from names.
 *
 * Entries are declared (light, dark).
 */
object Belvedere {

    // ── Neutrals ─────────────────────────────────────────────────────────────
    val paper     = Pair2("#F3F1EC", "#0D0E0C")
    /**
     * Light sheet and raised are both pure white; in dark they differ.
     */
    val sheet     = Pair2("#FFFFFF", "#161714")
    val ink       = Pair2("#161614", "#EEEDE8")
    val ink2      = Pair2("#55544F", "#AAA9A2")
    val ink3      = Pair2("#8B8A84", "#76756F")
    val rule      = Pair2("#E7E4DD", "#2A2C27")
    val rule2     = Pair2("#D5D1C8", "#393A34")
    val sunk      = Pair2("#EBE8E1", "#1C1D1A")
    val raised    = Pair2("#FFFFFF", "#21231F")

    // ── Status ───────────────────────────────────────────────────────────────
    val good      = Pair2("#2E8B57", "#5ACD89")
    val warn      = Pair2("#A36A00", "#E6B849")
    val bad       = Pair2("#C0392B", "#F06A5E")

    // ── The one shared accent (live) ─────────────────────────────────────────
    val live      = Pair2("#9FE870", "#9FE870")
    /**
     * The live accent is identical in both modes; only liveInk changes with dark.
     */
    val liveInk   = Pair2("#2D6A12", "#A9E882")

    // ── Per-App accents ──────────────────────────────────────────────────────
    val houseAction          = Pair2("#161614", "#EEEDE8")
    val houseOnAction        = Pair2("#FFFFFF", "#0D0E0C")
    val houseAccentText      = Pair2("#161614", "#EEEDE8")
    val housePlate           = Pair2("#EBE8E1", "#262724")

    /**
     * The ixterio entries repeat the house values exactly but are separate records, so editing
     * one set leaves the other unchanged.
     */
    val ixterioAction      = Pair2("#161614", "#EEEDE8")
    val ixterioOnAction    = Pair2("#FFFFFF", "#0D0E0C")
    val ixterioAccentText  = Pair2("#161614", "#EEEDE8")
    val ixterioPlate       = Pair2("#EBE8E1", "#262724")

    // ── Geometry ─────────────────────────────────────────────────────────────
    const val PAGE_WIDTH    = 1480f
    /**
     * Radii shrink from sheet to card to control.
     */
    const val SHEET_RADIUS  = 18f
    const val CARD_RADIUS   = 16f
    const val CONTROL_RADIUS = 10f
}
