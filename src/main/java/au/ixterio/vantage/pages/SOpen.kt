package au.ixterio.vantage.pages

import au.ixterio.vantage.model.PanelSection

/** The target to open for a search hit. */
sealed class SOpen {
    class Section(val s: PanelSection) : SOpen()
    /**
     * Client ids are Int, unlike the String ids of Room and Email.
     */
    class Client(val id: Int) : SOpen()
    class Room(val id: String) : SOpen()
    object Text : SOpen()
    class Url(val url: String) : SOpen()

    /** An email, by id. */
    class Email(val id: String) : SOpen()
}
