/*
 * Wraps another comparator and, on a tie, puts higher usage counts first; packages absent from the
 * map count as 0.
 */
package com.taldefen.launcher

import kotlin.comparisons.compareValues

/** Descending usage-count ordering applied when the previous comparator ties. */
class UsageCountComparator(private val previous: Comparator<LauncherActivity.AppEntry>, private val usage: Map<String, Int>) : Comparator<LauncherActivity.AppEntry> {
    override fun compare(a: LauncherActivity.AppEntry, b: LauncherActivity.AppEntry) =
        previous.compare(a, b).let { base -> if (base != 0) base else compareValues(usage[b.pkg] ?: 0, usage[a.pkg] ?: 0) }
}
