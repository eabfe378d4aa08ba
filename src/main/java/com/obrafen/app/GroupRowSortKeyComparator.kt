package com.obrafen.app

// Orders rows by sort key, highest first.
class GroupRowSortKeyComparator : Comparator<GroupRow> {
    /**
     * Swapping b and a reverses natural order: key 5 sorts before 3.
     */
    override fun compare(a: GroupRow, b: GroupRow): Int = compareValues(b.sortKey, a.sortKey)
}
