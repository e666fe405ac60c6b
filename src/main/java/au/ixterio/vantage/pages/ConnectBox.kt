package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DesktopAccessDisabled
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.SF

private val mono = FontFamily.Monospace

private val CONNECT_STEPS =
    listOf(
        "Finding your box",
        "Checking your licence with Northgate",
        "Making a private link between this computer and your box",
        "Reading what your box runs",
    )

/** Maps some SF symbol names to Material vector icons; every other name
 *  renders through [SF]. */
@Composable
fun BoxIcon(
    name: String,
    size: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Keys must match the full name exactly, including any ".fill" suffix; a name missing here,
    // such as "lock.shield", falls through to SF.
    val vector = when (name) {
        "person.badge.shield.checkmark.fill" -> Icons.Filled.VerifiedUser
        "lock.shield.fill" -> Icons.Filled.Shield
        "sparkles" -> Icons.Filled.AutoAwesome
        "person.3.fill" -> Icons.Filled.Groups
        "shippingbox.fill" -> Icons.Filled.Inventory2
        "folder.fill" -> Icons.Filled.Folder
        "envelope.badge.fill" -> Icons.Filled.MarkEmailUnread
        "laptopcomputer.slash" -> Icons.Filled.DesktopAccessDisabled
        "checkmark.seal.fill" -> Icons.Filled.Verified
        "play.rectangle.fill" -> Icons.Filled.SmartDisplay
        "exclamationmark.triangle.fill" -> Icons.Filled.Warning
        "square.and.arrow.down" -> Icons.Filled.Download
        "megaphone.fill" -> Icons.Filled.Campaign
        "checkmark.circle.fill" -> Icons.Filled.CheckCircle
        "chart.bar.fill" -> Icons.Filled.BarChart
        "key.fill" -> Icons.Filled.Key
        "envelope.fill" -> Icons.Filled.Email
        "bubble.left.and.bubble.right.fill" -> Icons.Filled.Forum
        "creditcard.fill" -> Icons.Filled.CreditCard
        "link" -> Icons.Filled.Link
        "chevron.up" -> Icons.Filled.KeyboardArrowUp
        "exclamationmark.circle.fill" -> Icons.Filled.Error
        "icloud.fill" -> Icons.Filled.Cloud
        "exclamationmark.shield.fill" -> Icons.Filled.GppMaybe
        "printer" -> Icons.Filled.Print
        "calendar" -> Icons.Filled.CalendarMonth
        "pause.fill" -> Icons.Filled.Pause
        else -> null
    }
    if (vector != null) {
        // Material icons are drawn at 1.25 times the requested size, so size 16 gives a 20dp box,
        // while the SF path gets size unchanged.
        Icon(
            vector,
            contentDescription = null,
            modifier = modifier.size((size * 1.25f).dp),
            tint = color,
        )
    } else {
        // Unmapped names go to SF without their ".fill" suffix.
        SF(name.removeSuffix(".fill"), size, color, modifier)
    }
}

/**
 * Line height grows with the scaled font size and adds a fixed extra, so with s at 1, size 14 and
 * the default extra gives 14 × 1.21 + 2 = 18.94sp.
 */
fun para(
    size: Float,
    w: W = W.Regular,
    extra: Float = 2f,
) = Look.inter(size, w).copy(lineHeight = (size * s * 1.21f + extra).sp)

/**
 * Font size is scaled by s like para, but no line height is set, so the font's default line height
 * applies.
 */
private fun monoStyle(
    size: Float,
    color: Color,
) = TextStyle(color = color, fontSize = (size * s).sp, fontWeight = FontWeight.Medium, fontFamily = mono)

@Composable
fun Spinner(
    color: Color = Look.ink3,
    size: Float = 14f,
    tint: Color = color,
) {
    // The transparent track leaves only the moving arc visible. The stroke stays at 1.8dp whatever
    // the size, so larger spinners look thinner.
    CircularProgressIndicator(
        modifier = Modifier.size(sdp(size)),
        color = tint,
        strokeWidth = 1.8.dp,
        trackColor = Color.Transparent,
    )
}
