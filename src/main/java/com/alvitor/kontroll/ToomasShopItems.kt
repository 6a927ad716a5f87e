/*
 * Defines a fixed list of five ShopItem entries, each built from an id, an Estonian name and
 * description, and a number.
 */
package com.alvitor.kontroll

object ToomasShopItems {
    val all = listOf(
        ShopItem("hat", "Müts", "Soe müts peale", 20),
        ShopItem("scarf", "Sall", "Pehme sall kaela", 18),
        ShopItem("collar", "Kuldne kaelarihm", "Ilusam silt", 15),
        ShopItem("bow", "Lips", "Pidulik lips", 25),
        ShopItem("shades", "Päikeseprillid", "Lahe pilk", 30)
    )
}
