/*
 * Holds the setup wizard's fixed choices as two read-only values that work as a pair: biz lists
 * the business type labels, and ways uses those same labels as keys. A caller takes a label from
 * biz and looks it up in ways to get a question and its options. Because the lookup goes by text,
 * a label and its key must match exactly, including the accent in "Café"; a label missing from
 * ways would give null.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.internal.StabilityInferred

/** The setup wizard's business types and, for each, the question and the ways it can run. */
@StabilityInferred(parameters = 1)
internal object SetupKinds {
    /**
     * One answer to a type's question: id is a short key, name the option's title and sub the line
     * shown under it. The ids are unique within one type's list but repeat across types ("counter"
     * in Café and Desserts and bakery, "solo" and "team" in Tradie and Something else,
     * "specialist" in Dental and Medical), so an id needs its business type to tell which answer
     * it is.
     */
    data class Way(val id: String, val name: String, val sub: String)

    /**
     * Fifteen labels, each of which is also a key in ways; "Something else" sits last as the
     * catch-all.
     */
    val biz: List<String> = listOf(
        "Online store", "Shop", "Café", "Restaurant", "Desserts and bakery", "Warehouse", "Tradie",
        "Dental", "Medical", "Salon and beauty", "Gym and fitness", "Accommodation", "Professional firm",
        "Software and apps", "Something else",
    )

    /**
     * For each label, the first part of the pair is the question and the second is its options:
     * Online store has four, Warehouse two and every other type three. mapOf keeps insertion
     * order, so iterating gives the same order as biz.
     */
    val ways: Map<String, Pair<String, List<Way>>> = mapOf(
        "Online store" to ("How do orders reach your customers?" to listOf(
            Way("dropship", "Dropshipping", "Your supplier ships. No stock."), Way("pack", "Pack it yourself", "Stock at home or in a unit"),
            Way("pod", "Print on demand", "Printful or Printify makes it"), Way("warehouse", "Own warehouse", "Staff pick and pack"))),
        "Shop" to ("How does it run?" to listOf(
            Way("one", "One shop", "A till and a back room"), Way("several", "Several shops", "Stock and staff across them"),
            Way("online", "Sells online too", "Orders to pack as well"))),
        "Café" to ("How do people order?" to listOf(
            Way("counter", "Counter", "Takeaway and pickup"), Way("table", "Table service", "Orders at the table"),
            Way("both", "Both", "Counter and tables"))),
        "Restaurant" to ("How do guests come in?" to listOf(
            Way("bookings", "Mostly bookings", "Tables booked ahead"), Way("walkins", "Mostly walk-ins", "Plus takeaway"),
            Way("functions", "Functions too", "Groups, deposits, set menus"))),
        "Desserts and bakery" to ("How do you sell?" to listOf(
            Way("counter", "Counter", "Fresh every day"), Way("custom", "Custom orders", "Cakes made to order"),
            Way("wholesale", "Wholesale", "To cafés and shops"))),
        "Warehouse" to ("Whose stock is it?" to listOf(
            Way("own", "Own stock", "We sell to businesses"), Way("3pl", "Other brands' stock (3PL)", "We pick and pack for them"))),
        "Tradie" to ("Who's on the tools?" to listOf(
            Way("solo", "Just me", "I answer my own phone"), Way("crew", "Small crew", "2 to 5 of us"),
            Way("team", "Bigger team", "Someone runs the schedule"))),
        "Dental" to ("What kind of practice?" to listOf(
            Way("general", "General", "Check-ups and treatment"), Way("specialist", "Specialist", "Ortho, oral surgery, more"),
            Way("group", "Several clinics", "One business, more sites"))),
        "Medical" to ("What kind of practice?" to listOf(
            Way("gp", "GP", "Several doctors"), Way("specialist", "Specialists", "Referrals in"),
            Way("allied", "Allied health", "Physio, psychology, chiro"))),
        "Salon and beauty" to ("What do you do?" to listOf(
            Way("hair", "Hair or barber", "Cuts and colour"), Way("beauty", "Beauty and nails", "Treatments"),
            Way("spa", "Spa", "Longer bookings"))),
        "Gym and fitness" to ("How do people train?" to listOf(
            Way("gym", "Gym", "Members and memberships"), Way("studio", "Studio classes", "A class timetable"),
            Way("pt", "Personal training", "One on one sessions"))),
        "Accommodation" to ("Where do guests stay?" to listOf(
            Way("homes", "Short-stay homes", "Airbnb and the like"), Way("motel", "Motel or hotel", "A front desk"),
            Way("bnb", "B&B", "A few rooms"))),
        "Professional firm" to ("What does the firm do?" to listOf(
            Way("accounting", "Accounting", "Clients and lodgements"), Way("legal", "Legal", "Matters and time"),
            Way("agency", "Consulting or agency", "Projects and retainers"))),
        "Software and apps" to ("How do you sell it?" to listOf(
            Way("subs", "Subscriptions", "Monthly or yearly plans"), Way("oneoff", "One-off sales", "Paid once"),
            Way("clients", "Built for clients", "Projects for other businesses"))),
        "Something else" to ("Who runs it?" to listOf(
            Way("solo", "Just me", "On my own"), Way("small", "Small team", "A few of us"),
            Way("team", "Bigger team", "Someone runs the schedule"))),
    )
}
