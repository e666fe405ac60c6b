package au.ixterio.vantage.net

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps one folder per business box under "boxes", with the "current" file naming the box
 * that is open. VANTAGE_ACCOUNT=skip turns off the check of who owns a box.
 */
object BoxShelf {
    /** Folder name of the box used while a business is being added. */
    const val adding = "_adding"

    private val root: File get() = Files.dir.resolve("boxes")
    private val pointer: File get() = root.resolve("current")

    /** The signed-in user's id from account.json, or null when there is none. */
    val account: String?
        get() = runCatching {
            Json.parseToJsonElement(Files.dir.resolve("account.json").readText())
                .jsonObject["userId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }
        }.getOrNull()

    /** When VANTAGE_ACCOUNT=skip, every box counts as the signed-in account's. */
    private val everyone: Boolean
        get() = System.getenv("VANTAGE_ACCOUNT") == "skip"

    /**
     * The account a box belongs to: from its connection, otherwise from the desk state of the
     * local engine it is linked to.
     */
    fun owner(name: String): String? {
        val folder = dir(name)
        // The connection's account wins over the linked engine's desk state.
        BoxConnection.accountIn(folder.resolve("connection.json"))?.let { return it }
        val link = LocalEngine.link(folder) ?: return null
        return runCatching {
            Json.parseToJsonElement(LocalEngine.folder(link.engine).resolve("state/desk.json").readText())
                .jsonObject["owner"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull
        }.getOrNull()
    }

    /**
     * Whether a box belongs to the signed-in account. A box with no known owner is claimed
     * for that account.
     */
    private fun mine(name: String): Boolean {
        if (everyone) return true
        // With no signed-in account, no box is ours.
        val account = account ?: return false
        val owner = owner(name)
        if (owner != null) return owner == account
        // A side effect of reading current or all: an ownerless box is written over to the
        // signed-in account.
        BoxConnection.claim(dir(name).resolve("connection.json"), account)
        return true
    }

    /**
     * The name of the open box, or null when none is set. Writing null clears the pointer.
     */
    var current: String?
        get() {
            // A missing or unreadable pointer and an empty one both mean no box is set.
            val held = runCatching { pointer.readText().trim().takeIf { it.isNotEmpty() } }.getOrNull()
            // Placeholders such as the adding box are returned as they are.
            if (held == null || held.startsWith("_")) return held
            // A box without a pass is returned without checking its owner.
            if (!dir(held).resolve("pass.json").exists()) return held
            if (mine(held)) return held
            // The held box belongs to someone else: fall back to the first box that is ours.
            return names.firstOrNull { box(it) != null && mine(it) }
        }
        set(v) {
            root.mkdirs()
            // Null is written as an empty file, which the getter reads back as null.
            pointer.writeText(v ?: "")
        }

    private fun dir(name: String) = root.resolve(name)

    /** The business id a box keeps, or null when it has no pass yet. */
    private fun box(inFolder: String): String? = runCatching {
        val folder = dir(inFolder)
        if (!folder.resolve("pass.json").exists()) null
        else BoxConnection.idIn(folder.resolve("connection.json"))
    }.getOrNull()

    /**
     * Sorted names of the box folders on the shelf, leaving out placeholders, set-aside and
     * removed folders and the pointer file.
     */
    private val names: List<String> get() {
        val entries = root.list()?.toList() ?: emptyList()
        return entries.filter {
            !it.startsWith("_") && !it.contains("set-aside") && !it.contains("-removed-") &&
                it != "current" && dir(it).isDirectory
        }.sorted()
    }

    /** The folder name holding business [id]: [id] itself if it matches, else the first box keeping [id]. */
    private fun holding(id: String): String? {
        // A folder named after the id is checked first before scanning every box.
        return if (box(id) == id) id
        else names.firstOrNull { box(it) == id }
    }

    /** The folder of the current box, or of the adding box when none is current. */
    val open: File get() = dir(current ?: adding)

    /** The saved connections of the boxes that belong to the signed-in account. */
    val all: List<BoxConnection.Saved>
        get() = names.filter(::mine).mapNotNull {
            // Boxes without a pass are left out.
            if (box(it) == null) null else BoxConnection.read(dir(it).resolve("connection.json"))
        }

    /**
     * Moves away from a current box that has no pass, and moves a box kept in the old single
     * "box" folder onto the shelf when the shelf is still empty.
     */
    fun settleOld() {
        val held = current
        if (held != null && held != adding && !dir(held).resolve("pass.json").exists()) {
            current = names.firstOrNull { box(it) != null }
        }
        val old = Files.dir.resolve("box")
        val oldPass = old.resolve("pass.json")
        val oldConn = old.resolve("connection.json")
        // Reads current again, since the step above may have cleared it; moving the old folder
        // only happens with no box open.
        if (current != null) return
        // The old folder is moved only onto an empty shelf, and only when it has both pass and
        // connection.
        if (names.isNotEmpty() || !oldPass.exists() || !oldConn.exists()) return
        val id = BoxConnection.idIn(oldConn) ?: return
        dir(id).mkdirs()
        for (f in listOf("pass.json", "connection.json", "setup.json")) {
            val from = old.resolve(f)
            // setup.json is optional.
            if (from.exists()) from.renameTo(dir(id).resolve(f))
        }
        current = id
    }

    /**
     * Sets any earlier adding folder aside and makes the adding box current. Returns the box
     * that was current before.
     */
    fun beginAdding(): String? {
        val was = current
        val mine = dir(adding)
        // The seconds stamp keeps each set-aside name distinct, and the "set-aside" part keeps it
        // out of names, so the old adding folder is never offered as a box.
        if (mine.exists()) mine.renameTo(dir("${adding}-set-aside-${System.currentTimeMillis() / 1000}"))
        current = adding
        return was
    }

    /** Goes back to the box that was current before adding began. */
    fun cancelAdding(back: String?) { current = back }

    /**
     * Files the adding box under business [id] and makes it current. Does nothing unless the
     * adding box (or no box) is current.
     */
    fun settle(id: String) {
        val held = current
        if (held != null && held != adding) return
        val stamp = System.currentTimeMillis() / 1000

        // A box already holding this business is set aside.
        holding(id)?.let { dir(it).renameTo(dir("$it-set-aside-$stamp")) }

        // A folder still named [id] that keeps a business gets a stamped name beside it;
        // one without a pass is set aside.
        val box = if (dir(id).exists()) {
            // The box holding id was set aside above, so a folder still named id that keeps a
            // business keeps a different one; the new box takes a stamped name, e.g. "abc" with
            // stamp 1000 becomes "abc-1000".
            if (box(id) != null) "$id-$stamp" else {
                // A folder without a pass is moved out of the way so the adding box can take the
                // plain id name.
                dir(id).renameTo(dir("$id-set-aside-$stamp"))
                id
            }
        } else id

        if (dir(adding).exists()) dir(adding).renameTo(dir(box))
        else dir(box).mkdirs()
        current = box
    }

    /** The folder holding business [id], found through [holding]. */
    fun folderOf(id: String): File? = holding(id)?.let { dir(it) }

    /** Makes the box holding business [id] current, if there is one. */
    fun open(id: String) { holding(id)?.let { current = it } }

    /** Makes the first box with a pass current, or clears the pointer when there is none. */
    fun afterSignOut() { current = names.firstOrNull { box(it) != null } }
}
