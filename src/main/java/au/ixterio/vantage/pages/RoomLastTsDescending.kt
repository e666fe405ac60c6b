/*
 * Orders rooms newest first by passing b before a to compareValues.
 */
package au.ixterio.vantage.pages

class RoomLastTsDescending<T> : Comparator<Room> {
    override fun compare(a: Room, b: Room): Int =
        compareValues(b.lastTs, a.lastTs)
}
