/*
 * Describes one door offer with its text, its cost and points, and whether it can be bought.
 */
package com.alvitor.kontroll

data class NextDoorOffer(
    val doorId: String,
    val title: String,
    val blurb: String,
    val cost: Int,
    val points: Int,
    val canBuy: Boolean,
) {
    /**
     * Shortfall, never below zero: cost 10 and points 4 gives 6, while points 12 gives 0.
     */
    val needMore: Int get() = (cost - points).coerceAtLeast(0)
}
