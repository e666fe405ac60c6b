/*
 * Holds an attachment's id, name, kind and size.
 */
package au.ixterio.vantage.pages

class Att(val id: String, val name: String, val kind: String, val size: Int) {
    /**
     * True only when kind is exactly "image".
     */
    val isImage get() = kind == "image"
}
