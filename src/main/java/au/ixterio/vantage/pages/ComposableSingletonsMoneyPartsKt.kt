/*
 * Keeps five empty composable lambdas as properties of one object, so each is built once when the
 * object initializes and the same instance is handed out on every read.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Empty slot contents that render nothing.
internal object ComposableSingletonsMoneyPartsKt {
    val `lambda$_1035496282`: @Composable RowScope.() -> Unit = @Composable { }
    val `lambda$1517063165`: @Composable RowScope.() -> Unit = @Composable { }
    /**
     * Unlike the RowScope values, this one and the last need a ColumnScope receiver, so they fit
     * column slots only.
     */
    val `lambda$_1526939343`: @Composable ColumnScope.() -> Unit = @Composable { }
    val `lambda$1559911973`: @Composable RowScope.() -> Unit = @Composable { }
    val `lambda$_479527954`: @Composable ColumnScope.() -> Unit = @Composable { }
}
