package com.alvitor.kontroll

/** Toomas's mood, which sets how the dog moves: speaking wins over happy. */
enum class ToomasMood {
    Idle,
    Speaking,
    Happy,
}
