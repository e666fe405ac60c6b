package au.ixterio.vantage.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import org.jetbrains.skia.Image as SkiaImage

/* ─────── shared components ─────── */

class Inst(val code: String, val name: String, val chips: List<String>, val tint: Color)

class Course(val code: String, val name: String, val inst: String, val terms: String, val tint: Color, val imageUrl: String?)

class Program(val code: String, val name: String, val inst: String, val duration: String)

class Activity(val code: String, val title: String, val needs: String, val kind: String, val tint: Color)

/* ─────── shared atoms ─────── */

@Composable
fun Rule() { Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule)) }

@Composable
fun Head(text: String, modifier: Modifier = Modifier) { T(text, Look.inter(12.5f, W.Medium), Look.ink3, modifier.padding(bottom = sdp(4f)), 1) }

/** Rounded square thumbnail: shows the image at [url] once it has loaded,
 *  otherwise a photo symbol. */
@Composable
fun Thumb(url: String?, side: Float = 36f) {
    // Fetch the image bytes and decode them; any failure leaves the
    // placeholder symbol
    val img = remember(url) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    // Keyed on url, so a new url cancels the old fetch and starts again; remember(url) also clears
    // the old bitmap so a stale image never shows.
    LaunchedEffect(url) {
        // A null url shows the placeholder without a request. A network or decode failure ends in
        // null too.
        img.value = if (url == null) null else
            try { SkiaImage.makeFromEncoded(Http.send("GET", url, timeout = 20L).second).toComposeImageBitmap() } catch (e: Throwable) { null }
    }
    // Clip comes before background and image so both get the rounded corners.
    Box(Modifier.size(sdp(side)).clip(RoundedCornerShape(8.dp)).background(Look.rule), contentAlignment = Alignment.Center) {
        // Read into a local so the null check smart-casts.
        val bmp = img.value
        // Crop fills the square and trims any overflow from non-square images.
        if (bmp != null) androidx.compose.foundation.Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else SF("photo", side * 0.32f * s, Look.ink3)
    }
}
