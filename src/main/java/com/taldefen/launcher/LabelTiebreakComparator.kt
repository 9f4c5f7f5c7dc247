/*
 * Wraps another comparator and, when it ties, orders by label case-insensitively with the root
 * locale, so results do not depend on device language.
 */
package com.taldefen.launcher

import java.util.Locale
import kotlin.comparisons.compareValues

/** Label tie-breaker applied when the previous comparator ties. */
class LabelTiebreakComparator(private val previous: Comparator<LauncherActivity.AppEntry>) : Comparator<LauncherActivity.AppEntry> {
    override fun compare(a: LauncherActivity.AppEntry, b: LauncherActivity.AppEntry) =
        previous.compare(a, b).let { base -> if (base != 0) base else compareValues(a.label.lowercase(Locale.ROOT), b.label.lowercase(Locale.ROOT)) }
}
