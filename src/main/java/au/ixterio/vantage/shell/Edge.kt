package au.ixterio.vantage.shell

import java.awt.Cursor

/** Window edges, each with the AWT resize cursor it shows. */
enum class Edge(val cursor: Int) {
    /**
     * Values are AWT predefined cursor type constants, not Cursor objects.
     */
    N(Cursor.N_RESIZE_CURSOR), S(Cursor.S_RESIZE_CURSOR), E(Cursor.E_RESIZE_CURSOR), W(Cursor.W_RESIZE_CURSOR),
    NE(Cursor.NE_RESIZE_CURSOR), NW(Cursor.NW_RESIZE_CURSOR),
    SE(Cursor.SE_RESIZE_CURSOR), SW(Cursor.SW_RESIZE_CURSOR)
}
