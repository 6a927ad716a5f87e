/*
 * Holds the fixed, in-code catalogue of playlists and looks entries up by their id.
 */
package com.alvitor.kontroll

object KidsPlaylists {
    /**
     * Every embed URL carries this value, URL-encoded, as its origin parameter.
     */
    const val EMBED_ORIGIN = "https://com.alvitor.kontroll"

    val BUILT_IN = listOf(
        KidsPlaylist(
            id = "lolala",
            titleEt = "Lolala",
            playlistId = "PL_gtH986W8a3CHqPwQLnB_a0gWRnh3Ypd",
            startVideoId = "lW02PVPsKCM",
        ),
        KidsPlaylist(
            id = "tuta_asjad",
            titleEt = "Tuta Asjad – Tuta laulud",
            playlistId = "PLrTamZmkyMKoT0Ie8qYutS55fq4_ZkaXV",
        ),
        KidsPlaylist(
            id = "janku_jussi",
            titleEt = "Jänku-Jussi",
            playlistId = "PLtCSCtQZ1HrMNZA5hqeEf7wl169FfCR-W",
        ),
    )

    /**
     * Matches ids exactly and case-sensitively, and returns the first hit or null.
     */
    fun byId(id: String): KidsPlaylist? = BUILT_IN.find { it.id == id }
}
