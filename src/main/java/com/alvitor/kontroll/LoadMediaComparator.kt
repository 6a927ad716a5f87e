/*
 * Orders MediaFile items by lowercased name, so "b.mp3" and "B.mp3" compare equal.
 */
package com.alvitor.kontroll

import java.util.Comparator

/** Sorteerib meediafailid nime järgi, tõstutundetult. */
internal class LoadMediaComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int =
        compareValues((a as MediaFile).name.lowercase(), (b as MediaFile).name.lowercase())
}
