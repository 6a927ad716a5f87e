package com.alvitor.kontroll

/** What Toomas wears; each item is off unless set. Scarf and fancy collar exclude each other. */
data class ToomasCosmetics(
    val hat: Boolean = false,
    val scarf: Boolean = false,
    val bow: Boolean = false,
    val shades: Boolean = false,
    val fancyCollar: Boolean = false,
) {
    /** The ids of the shop items worn (ToomasShopItems names the fancy collar "collar"). */
    val equipped: Set<String>
        get() = setOfNotNull(
            "hat".takeIf { hat },
            "scarf".takeIf { scarf },
            "bow".takeIf { bow },
            "shades".takeIf { shades },
            "collar".takeIf { fancyCollar },
        )

    /** The shop's titles of what is worn, in the shop's order. */
    fun wornLabels(): List<String> = ToomasShopItems.all.filter { it.id in equipped }.map { it.title }
}
