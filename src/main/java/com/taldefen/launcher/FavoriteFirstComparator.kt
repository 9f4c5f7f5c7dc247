/*
 * Orders favorite packages ahead of all others and treats any two entries with the same favorite
 * status as equal.
 */
package com.taldefen.launcher

import kotlin.comparisons.compareValues

/** Favorites-first ordering. */
class FavoriteFirstComparator(private val favorites: Set<String>) : Comparator<LauncherActivity.AppEntry> {
    /**
     * Arguments are swapped because false sorts before true.
     */
    override fun compare(a: LauncherActivity.AppEntry, b: LauncherActivity.AppEntry) =
        compareValues(b.pkg in favorites, a.pkg in favorites)
}
