package com.alvitor.kontroll

/** One cosmetic of Toomas's shop: its id, name, short line and price in points. */
data class ShopItem(
    val id: String,
    val title: String,
    val blurb: String,
    val cost: Int,
)
