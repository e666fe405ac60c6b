package au.ixterio.vantage.pages

/** One settings entry with its title and icon name; the group decides which section it belongs to. */
enum class Topic(val title: String, val icon: String, val group: Int) {
    /**
     * Entries are listed in group order 0, 1, 2, so iterating entries visits each group as one
     * contiguous run.
     */
    Connected("Connected tools", "powerplug", 0), Usage("Usage", "gauge.with.dots.needle.33percent", 0),
    Quotes("Quotes and prices", "doc.text", 0), Phones("Phones and devices", "iphone", 0),
    Appearance("Appearance", "circle.lefthalf.filled", 1), Opening("Opening", "door.left.hand.open", 1),
    Notifications("Notifications", "bell", 1), Privacy("Privacy and lock", "lock", 1),
    Shortcuts("Shortcuts", "keyboard", 1), About("About", "info.circle", 2),
    Advanced("Advanced", "wrench.and.screwdriver", 2)
}
