/*
 * Picks a feedback line at random for each outcome of a practice attempt. Only the review message
 * is fixed.
 */
package com.alvitor.kontroll

object ProcessPraise {
    private val success = listOf(
        "Harjutasid ja leidsid!",
        "Proovisid ja said hakkama!",
        "Tubli harjutamine!",
        "Nii tubli töö!",
        "Leidsid ise!"
    )
    private val retry = listOf(
        "Proovi uuesti — sa suudad!",
        "Veel üks katse!",
        "Harjutame edasi!"
    )
    private val wrong = listOf(
        "Ei! Proovi teist!",
        "Peaaegu! Uuesti!",
        "See kadus — otsi edasi!"
    )

    /**
     * A blank or whitespace-only name returns just the random line. Otherwise the name is added as
     * a second sentence after a space.
     */
    fun onFirstTrySuccess(name: String): String {
        val base = success.random()
        return if (name.isBlank()) base else "$base See on $name!"
    }

    fun onRestart(): String = retry.random()

    fun onWrong(): String = wrong.random()

    fun onReviewSuccess(): String = "Meelde jäi! Tubli kordamine!"
}
