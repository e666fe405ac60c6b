package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** Saves or prints a receipt by rendering [ReceiptCard] to an image. */
object Receipts {

    /** The receipt for [pay] rendered to an image at a fixed width, cropped to its measured height; null on failure. */
    private fun image(pay: StripePage.Pay, biz: String): java.awt.image.BufferedImage? {
        val scale = 2f                                  // raster at twice the logical size
        val width = 460                                 // a receipt width, logical px
        // Starts at the scene height and is overwritten by onSizeChanged during the first render;
        // the crop uses whatever value it holds afterwards.
        var height = 1400
        return runCatching {
            val scene = ImageComposeScene(
                width = (width * scale).toInt(), height = (1400 * scale).toInt(),
                density = Density(scale),
                content = {
                    Box(Modifier.width(width.dp).onSizeChanged { height = (it.height / scale).toInt() }) {
                        ReceiptCard(pay, biz)
                    }
                })
            // This first pass only lays out, so height is known before the frame that is kept.
            scene.render(0)                              // settle the layout to its real height
            val image = scene.render(16_000_000L)
            scene.close()
            val png = image.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!
            val full = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(png.bytes))
            // A receipt 700 logical px tall crops to 1400 rows; anything past 2800 rows is cut
            // off, and coerceAtLeast keeps the subimage height above zero.
            full.getSubimage(0, 0, full.width, minOf(full.height, (height.coerceAtLeast(1) * scale).toInt()))
        }.getOrNull()
    }

    /** Saves the receipt as a single-page PDF at a path chosen in a file dialog; returns the file name or null. */
    fun savePdf(x: StripePage.Pay, biz: String, name: String): String? {
        val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Save the receipt", java.awt.FileDialog.SAVE)
        dialog.file = name
        dialog.isVisible = true
        // A cancelled dialog leaves directory or file null, so nothing is rendered or written.
        val dir = dialog.directory ?: return null
        val file = dialog.file ?: return null
        val target = java.io.File(dir, if (file.lowercase().endsWith(".pdf")) file else "$file.pdf")
        val image = image(x, biz) ?: return null
        return runCatching {
            org.apache.pdfbox.pdmodel.PDDocument().use { doc ->
                val widthPt = 460f                       // page width in points
                // Keeps the image's aspect ratio: a 920×1400 raster gives a 460×700 pt page.
                val heightPt = widthPt * image.height / image.width
                val page = org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle(widthPt, heightPt))
                doc.addPage(page)
                val pdImage = org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory.createFromImage(doc, image)
                org.apache.pdfbox.pdmodel.PDPageContentStream(doc, page).use { cs ->
                    cs.drawImage(pdImage, 0f, 0f, widthPt, heightPt)
                }
                doc.save(target)
            }
            target.name
        }.getOrNull()
    }

    /** Prints the receipt through the system print dialog. */
    fun print(x: StripePage.Pay, biz: String) {
        val image = image(x, biz) ?: return
        val job = java.awt.print.PrinterJob.getPrinterJob()
        job.setPrintable { graphics, format, pageIndex ->
            if (pageIndex > 0) return@setPrintable java.awt.print.Printable.NO_SUCH_PAGE
            val g2 = graphics as java.awt.Graphics2D
            g2.translate(format.imageableX, format.imageableY)
            // A scale of 0.5 maps the 2x raster back to its logical size (920 px draws 460 wide),
            // and the cap stops small receipts from being enlarged.
            val fit = minOf(format.imageableWidth / image.width, format.imageableHeight / image.height)
                .coerceAtMost(0.5)                       // never larger than half the raster size
            g2.scale(fit, fit)
            g2.drawImage(image, 0, 0, null)
            java.awt.print.Printable.PAGE_EXISTS
        }
        // Cancelling the dialog prints nothing, and print failures are ignored.
        if (job.printDialog()) runCatching { job.print() }
    }
}
