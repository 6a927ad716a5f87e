package com.alvitor.kontroll

/**
 * One thing in the rocket game's sky, in fractions of the screen: it drifts left as [x] falls;
 * [r] is its radius.
 */
class SkyThing(val id: Long, var x: Float, val y: Float, val kind: SkyKind, val r: Float)
