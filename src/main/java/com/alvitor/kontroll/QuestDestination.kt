/*
 * Lists the nine destinations a quest can point to, including three Buy entries.
 */
package com.alvitor.kontroll

enum class QuestDestination {
    Colors,
    Shapes,
    Numbers,
    Letters,
    Math,
    Mix,
    BuyShapes,
    BuyNumbers,
    BuyLetters
}
