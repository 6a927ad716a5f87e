package com.alvitor.kontroll

/** The stamps of the drawing screen; [StickerBitmaps] draws each one on the board. */
enum class StampKind { Car, Rocket, Dino, Ball, Heart, Star, Flower }
