/*
 * Describes one number-drawing step; by default strokeIndex is 0 and introOnly is false.
 */
package com.alvitor.kontroll

data class NumberDrawStep(
    val title: String,
    val instruction: String,
    val strokeIndex: Int = 0,
    val introOnly: Boolean = false,
)
