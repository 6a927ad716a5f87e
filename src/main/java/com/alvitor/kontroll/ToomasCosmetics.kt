package com.alvitor.kontroll

/** What Toomas wears; each item is off unless set. Scarf and fancy collar exclude each other. */
data class ToomasCosmetics(
    val hat: Boolean = false,
    val scarf: Boolean = false,
    val bow: Boolean = false,
    val shades: Boolean = false,
    val fancyCollar: Boolean = false,
)
