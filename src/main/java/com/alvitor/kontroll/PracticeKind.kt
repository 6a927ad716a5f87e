/*
 * Lists the four kinds a practice item can have.
 */
package com.alvitor.kontroll

enum class PracticeKind { Color, Shape, Number, Letter }
