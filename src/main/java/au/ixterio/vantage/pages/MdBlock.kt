package au.ixterio.vantage.pages

// one laid-out markdown block. it's a sealed class rather than one class
// with a type field, so each kind carries only the fields it needs - a
// heading its level, an item its depth and marker, a table its head and rows
sealed class MdBlock {
    class Para(val text: String) : MdBlock()
    class Heading(val level: Int, val text: String) : MdBlock()
    class Item(val depth: Int, val marker: String, val text: String) : MdBlock()
    class Code(val text: String) : MdBlock()
    class Quote(val text: String) : MdBlock()
    /**
     * each row is its own list of cells, matched to head by position
     */
    class Table(val head: List<String>, val rows: List<List<String>>) : MdBlock()

    /**
     * an object, not a class, because a rule carries no fields, so every rule is the same one
     * instance
     */
    object Rule : MdBlock()

}
