/*
 * Collects plain paragraphs and writes them out with CRLF line ends, and turns lists of fields
 * into quoted CSV rows.
 */
package au.ixterio.vantage.store

/** How a paragraph of a plain document is set. */
enum class Style { BODY }

/** A plain document built paragraph by paragraph; [alto] gives its text, one paragraph a line. */
class Alto {
    private val paras = ArrayList<String>()

    fun para(text: String, style: Style, note: String?) {
        paras += text
    }

    /**
     * Every paragraph ends with CRLF, the last one included. For example, "a" then "b" give
     * "a\r\nb\r\n", and no paragraphs give an empty string.
     */
    fun alto(): String = paras.joinToString("\r\n", postfix = if (paras.isEmpty()) "" else "\r\n")
}

/** Rows of comma-separated values for an [Alto] document. */
class Csv(private val doc: Alto) {
    /** One row: a field holding a comma, a quote or a line break is quoted, its quotes doubled. */
    fun row(fields: List<String>): String = fields.joinToString(",") { f ->
        if (f.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + f.replace("\"", "\"\"") + "\"" else f
    }
}
