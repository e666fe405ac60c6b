/*
 * Keeps four fixed composable lambdas, built once per object. Three draw PayeeFace with an empty
 * first argument and size 46f, and one shows the text "Now" through KvText.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMoneySendKt {
    val `lambda$108605818`: @Composable () -> Unit = @Composable { PayeeFace("", 46f, icon = "arrow.up.right") }
    val `lambda$_1690635243`: @Composable () -> Unit = @Composable { PayeeFace("", 46f, icon = "calendar") }
    val `lambda$1695276054`: @Composable () -> Unit = @Composable { KvText("Now") }
    /**
     * Passes true as the third positional argument and gives no icon.
     */
    val `lambda$_688232025`: @Composable () -> Unit = @Composable { PayeeFace("", 46f, true) }
}
