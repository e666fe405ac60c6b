/*
 * Builds the secret key sheet as a single-page PDF written by hand and saves it in the Documents
 * folder under the user's home directory. save lays out the text as Line records, which carry the
 * font, size, grey level and space above. It hands them to pdf, which places the lines top-down,
 * escapes the text and assembles the objects, the cross-reference table and the trailer. open and
 * print pass the saved file to the desktop and drop any failure silently.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.net.Files
import java.awt.Desktop
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The secret key sheet: a one-page PDF holding the box address and secret key,
 * which can then be opened or printed.
 */
object KeySheet {

    /**
     * Writes the sheet to the user's Documents folder as a hand-built PDF of plain
     * text lines, setting any earlier sheet for the same address aside first, and
     * returns the file.
     */
    fun save(address: String, key: String): File {
        val dir = File(System.getProperty("user.home"), "Documents").apply { mkdirs() }
        val out = File(dir, "Vantage secret key (${address.replace(":", " port ")}).pdf")
        // Any earlier sheet is set aside before writeBytes replaces the file's contents.
        if (out.exists()) Files.setAside(out)
        val made = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("d MMMM yyyy 'at' h:mm a", Locale("en", "AU")))

        val lines = buildList {
            add(Line("YOUR BOX KEY", 2, 11f, .45f))
            add(Line("Keep this sheet somewhere safe", 2, 28f, 0f, sp = 14f))
            addAll(wrap("This secret key opens your IxteRio box. You made it on this computer; IxteRio never has a copy. You need it, with the box address and your licence key, to connect another computer or phone.",
                13f, .25f, 80))
            add(Line("Box address", 2, 11f, .45f, sp = 22f))
            add(Line(address, 3, 16f, 0f))
            add(Line("Secret key", 2, 11f, .45f, sp = 22f))
            add(Line(BoxSignIn.grouped(key, "  "), 3, 22f, 0f))
            addAll(wrap("Lost it? Call IxteRio. After checks, a 48-hour reset lets you make a new one, and any of your devices can stop it.",
                12f, .4f, 88, sp = 22f))
        }
        out.writeBytes(pdf(lines, "Made $made · Powered by IxteRio"))
        // Owner-only, because it holds the key; skipped on Windows.
        if (!Files.isWindows) runCatching { out.setReadable(false, false); out.setReadable(true, true) }
        return out
    }

    /**
     * Any exception while querying the desktop yields false, not an error.
     */
    val canPrint: Boolean
        get() = runCatching { Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.PRINT) }.getOrDefault(false)

    fun open(f: File) { runCatching { Desktop.getDesktop().open(f) } }
    fun print(f: File) { runCatching { Desktop.getDesktop().print(f) } }

    /** One text line of the sheet; [sp] is the space above it. */
    private class Line(val text: String, val font: Int, val size: Float, val grey: Float, val sp: Float = 8f)

    /** Breaks [text] into lines of at most [width] characters, word by word. */
    private fun wrap(text: String, size: Float, grey: Float, width: Int, sp: Float = 8f): List<Line> {
        val out = ArrayList<String>(); var cur = ""
        for (wd in text.split(" ")) {
            // With width 10, "aaa bbb cccc" gives "aaa bbb" (7 characters), then "cccc", because
            // joining it would make 12.
            if ((cur + " " + wd).trim().length > width) { out.add(cur); cur = wd } else cur = (cur + " " + wd).trim()
        }
        if (cur.isNotEmpty()) out.add(cur)
        /**
         * Only the first wrapped line takes the caller's sp, and the following lines sit 3 points
         * apart.
         */
        return out.mapIndexed { i, l -> Line(l, 1, size, grey, if (i == 0) sp else 3f) }
    }

    /** Escapes a PDF string literal. */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")

    private fun pdf(lines: List<Line>, foot: String): ByteArray {
        // Text runs down from y 786 on an 842-point page, and each line drops by sp plus size. The
        // first heading lands at 786 - (8 + 11) = 767.
        val c = StringBuilder(); var y = 786f
        for (l in lines) {
            y -= l.sp + l.size
            // Font /F1, /F2 or /F3 names a resource from the page object, g sets a grey fill from
            // 0 (black) to 1 (white), and x is fixed at 56. Locale.ROOT keeps a dot as the decimal
            // mark.
            c.append("BT /F${l.font} ${l.size} Tf ${l.grey} g 56 ${"%.1f".format(Locale.ROOT, y)} Td (${esc(l.text)}) Tj ET\n")
        }
        // The footer has a fixed position at 56, 56, whatever the number of lines above it.
        c.append("BT /F1 10 Tf 0.55 g 56 56 Td (${esc(foot)}) Tj ET\n")
        // The stream is in ISO-8859-1, matching the WinAnsi font encoding for characters such as
        // "·".
        val stream = c.toString().toByteArray(Charsets.ISO_8859_1)
        // List position gives the object number (1 to 6), so F1 is Helvetica, F2 Helvetica-Bold
        // and F3 Courier-Bold. The content stream follows as object 7.
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R /F2 5 0 R /F3 6 0 R >> >> /Contents 7 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Courier-Bold /Encoding /WinAnsiEncoding >>",
        )
        val o = ByteArrayOutputStream()
        fun s(t: String) = o.write(t.toByteArray(Charsets.ISO_8859_1))
        s("%PDF-1.4\n"); val off = ArrayList<Int>()
        // off records each object's byte offset for the cross-reference table.
        for ((i, b) in objs.withIndex()) { off.add(o.size()); s("${i + 1} 0 obj\n$b\nendobj\n") }
        off.add(o.size()); s("7 0 obj\n<< /Length ${stream.size} >>\nstream\n"); o.write(stream); s("\nendstream\nendobj\n")
        // "0 8" lists the free entry 0 plus the seven objects, each a fixed 20-byte line with a
        // 10-digit offset.
        val xr = o.size(); s("xref\n0 8\n0000000000 65535 f \n")
        for (ofs in off) s("%010d 00000 n \n".format(ofs)); s("trailer\n<< /Size 8 /Root 1 0 R >>\nstartxref\n$xr\n%%EOF\n")
        return o.toByteArray()
    }
}
