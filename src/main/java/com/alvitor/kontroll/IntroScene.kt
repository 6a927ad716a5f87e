package com.alvitor.kontroll

// En scene i introen.
data class IntroScene(
    val line: String,
    val spoken: String = line,
    val showHouse: Boolean = false,
    val showColors: Boolean = false,
    val showDoors: Boolean = false,
    val holdMs: Long = 2800
)
