/*
 * Orders AppInfo items by name in natural, case-sensitive order.
 */
package com.alvitor.kontroll

import java.util.Comparator

/** Sorteerib rakendused nime järgi. */
internal class LoadAppsComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as AppInfo).name, (b as AppInfo).name)
}
