/*
 * Two modes, COUNT and COMPARE, as a plain enum.
 */
package com.alvitor.kontroll

enum class CountCompareMode { COUNT, COMPARE }
