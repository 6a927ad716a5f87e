/*
 * A grid maze given as text rows, where '#' is a wall, 'S' the start and 'G' the goal. Positions
 * are (column, row) pairs.
 */
package com.alvitor.kontroll

data class MazeLevel(
        val title: String,
        val rows: List<String>,
) {
    /**
     * Width is taken from the first row, so rows must be non-empty and of equal length.
     */
    val w: Int get() = rows[0].length
    val h: Int get() = rows.size

    fun wall(c: Int, r: Int): Boolean {
        // Out-of-bounds cells count as walls, so callers need no separate bounds check.
        if (r < 0 || r >= h || c < 0 || c >= w) return true
        return rows[r][c] == '#'
    }

    fun start(): Pair<Int, Int> {
        for (r in rows.indices) {
            val c = rows[r].indexOf('S')
            if (c >= 0) return c to r
        }
        // Without an 'S', the start falls back to (1,1), just inside a one-cell border.
        return 1 to 1
    }

    fun goal(): Pair<Int, Int> {
        for (r in rows.indices) {
            val c = rows[r].indexOf('G')
            if (c >= 0) return c to r
        }
        return w - 2 to h - 2
    }
}
