package com.alvitor.kontroll

// Click handler of a track row: plays the track at [index].
internal class PlayAtClick(private val onPlayAt: (Int) -> Unit, private val index: Int) : Function0<Unit> {
    override fun invoke() {
        // Passes the row index captured at construction, not a track id.
        onPlayAt(index)
    }
}
