package com.alvitor.kontroll

// Mal for teikninga.
enum class GuideTemplate { None, Sun, House, Dog, Car, Rocket }
