/*
 * Lists the kinds of search hit, each carrying the label its results are grouped under and an icon
 * name, and maps plain words, singular, plural or related, onto a kind.
 */
package au.ixterio.vantage.pages

/** Kinds of search hits, each with its group label and icon name. */
enum class SKind(val group: String, val icon: String) {
    Client("Clients", "person.2"),
    Quote("Quotes", "doc.text"),
    Invoice("Invoices", "dollarsign"),
    Email("Emails", "envelope"),
    Chat("Chats", "bubble.left.and.bubble.right"),
    File("Files", "doc"),
    Note("Notes", "note.text"),
    /**
     * The group label is "Work" rather than "Tasks", and from maps "work" and "project" here too.
     */
    Task("Work", "checklist"),
    Jot("Jots", "square.and.pencil");

    /**
     * from compares whole strings exactly, so case counts: "Invoices" or " invoice" gives null, as
     * does any unlisted word.
     */
    companion object {
        /** "invoices" → Invoice, plurals and a few natural words accepted. */
        fun from(w: String): SKind? = when (w) {
            "client", "clients", "customer", "customers" -> Client
            "quote", "quotes", "quoted" -> Quote
            "invoice", "invoices", "bill", "bills", "payment", "payments" -> Invoice
            "email", "emails", "mail", "mails" -> Email
            "chat", "chats", "agent", "agents", "message", "messages" -> Chat
            "file", "files", "pdf", "pdfs", "photo", "photos", "attachment", "attachments" -> File
            "note", "notes" -> Note
            "task", "tasks", "work", "project", "projects" -> Task
            "jot", "jots", "jotting", "jotted" -> Jot
            else -> null
        }
    }
}
