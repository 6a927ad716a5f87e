package com.alvitor.kontroll

/**
 * Click callback that reports [digit] to [onSelect].
 */
fun DigitSelectAction(
    onSelect: (Int) -> Unit,
    digit: Int
): () -> Unit = {
    onSelect(digit)
}
