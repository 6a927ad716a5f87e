/*
 * Two bonus game kinds, balloons and fishing, as a plain enum.
 */
package com.alvitor.kontroll

enum class BonusGameKind { BALLOONS, FISHING }
