package com.alvitor.kontroll

/** What flies past the rocket: stars to collect, rocks and clouds to keep away from. */
enum class SkyKind { STAR, ROCK, CLOUD }
