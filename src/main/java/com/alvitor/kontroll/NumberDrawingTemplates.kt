/*
 * Supplies tracing data and Estonian words for digits 0–9. A private map, built once when the
 * object initialises, pairs each digit with its stroke point lists from TracePathBuilder, its
 * instruction steps and its spoken name. getTemplate reads from that map. The step helper gives
 * every instruction a title derived from estonianName, so the names and the step titles stay
 * consistent.
 */
package com.alvitor.kontroll

object NumberDrawingTemplates {

    /**
     * Any digit without an entry, such as 12 or -1, gets digit 1's template; the !! cannot fail
     * because key 1 is always in the map.
     */
    fun getTemplate(digit: Int): NumberTemplate =
        templates[digit] ?: templates[1]!!

    /**
     * Natural order with 0 first, unlike learnOrder, which puts 0 last.
     */
    fun allDigits(): List<Int> = (0..9).toList()

    /** Õppimise järjekord alvitor (0–9). */
    fun learnOrder(): List<Int> = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)

    /**
     * Values outside 0..9 fall back to their decimal text, for example 42 gives "42".
     */
    fun estonianName(digit: Int): String = when (digit) {
        0 -> "null"
        1 -> "üks"
        2 -> "kaks"
        3 -> "kolm"
        4 -> "neli"
        5 -> "viis"
        6 -> "kuus"
        7 -> "seitse"
        8 -> "kaheksa"
        9 -> "üheksa"
        else -> digit.toString()
    }

    /**
     * Adds 10 on top of estonianName for counting from one to ten; everything else delegates, so 0
     * gives "null" and 11 gives "11".
     */
    fun countingWord(n: Int): String = when (n) {
        1 -> "üks"
        2 -> "kaks"
        3 -> "kolm"
        4 -> "neli"
        5 -> "viis"
        6 -> "kuus"
        7 -> "seitse"
        8 -> "kaheksa"
        9 -> "üheksa"
        10 -> "kümme"
        else -> estonianName(n)
    }

    /**
     * The title is the capitalised digit name, e.g. step(8, …) gets "Kaheksa". strokeIndex points
     * into the template's strokes list, and the default 0 suits single-stroke digits.
     */
    private fun step(digit: Int, instruction: String, strokeIndex: Int = 0) =
        NumberDrawStep(
            title = estonianName(digit).replaceFirstChar { it.uppercase() },
            instruction = instruction,
            strokeIndex = strokeIndex,
        )

    /**
     * Digits 4 and 8 have two strokes, with one step per stroke at indices 0 and 1. Every other
     * digit has one stroke and one step. displayLabel keeps its default of the digit's text, and
     * each spokenName matches estonianName for that digit.
     */
    private val templates: Map<Int, NumberTemplate> = mapOf(
        0 to NumberTemplate(
            digit = 0,
            strokes = listOf(TracePathBuilder.digit0()),
            steps = listOf(
                step(0, "See on null. Joonista ümmargune ring ülevalt ümber ja tagasi."),
            ),
            spokenName = "null",
        ),
        1 to NumberTemplate(
            digit = 1,
            strokes = listOf(TracePathBuilder.digit1()),
            steps = listOf(
                step(1, "See on üks. Alusta rohelisest: väike kaldjoon ja siis sirge joon alla punaseni."),
            ),
            spokenName = "üks",
        ),
        2 to NumberTemplate(
            digit = 2,
            strokes = listOf(TracePathBuilder.digit2()),
            steps = listOf(
                step(2, "See on kaks. Tee ülemine kaar, siis joon alla ja sirge alumine joon."),
            ),
            spokenName = "kaks",
        ),
        3 to NumberTemplate(
            digit = 3,
            strokes = listOf(TracePathBuilder.digit3()),
            steps = listOf(
                step(3, "See on kolm. Joonista kaks kaaret üksteise all, nagu number kolm."),
            ),
            spokenName = "kolm",
        ),
        4 to NumberTemplate(
            digit = 4,
            strokes = listOf(TracePathBuilder.digit4StrokeA(), TracePathBuilder.digit4StrokeB()),
            steps = listOf(
                step(4, "See on neli. Esmalt kaldjoon ja ristjoon.", strokeIndex = 0),
                step(4, "Nüüd joonista püstjoon ülevalt alla.", strokeIndex = 1),
            ),
            spokenName = "neli",
        ),
        5 to NumberTemplate(
            digit = 5,
            strokes = listOf(TracePathBuilder.digit5()),
            steps = listOf(
                step(5, "See on viis. Ülemine joon, alla, siis alumine kaar."),
            ),
            spokenName = "viis",
        ),
        6 to NumberTemplate(
            digit = 6,
            strokes = listOf(TracePathBuilder.digit6()),
            steps = listOf(
                step(6, "See on kuus. Alusta ülevalt ja tee all suur ring."),
            ),
            spokenName = "kuus",
        ),
        7 to NumberTemplate(
            digit = 7,
            strokes = listOf(TracePathBuilder.digit7()),
            steps = listOf(
                step(7, "See on seitse. Ülemine joon ja siis kaldjoon alla."),
            ),
            spokenName = "seitse",
        ),
        8 to NumberTemplate(
            digit = 8,
            strokes = listOf(TracePathBuilder.digit8Top(), TracePathBuilder.digit8Bottom()),
            steps = listOf(
                step(8, "See on kaheksa. Esmalt ülemine ring.", strokeIndex = 0),
                step(8, "Nüüd alumine ring.", strokeIndex = 1),
            ),
            spokenName = "kaheksa",
        ),
        9 to NumberTemplate(
            digit = 9,
            strokes = listOf(TracePathBuilder.digit9()),
            steps = listOf(
                step(9, "See on üheksa. Ülemine ring ja siis joon alla."),
            ),
            spokenName = "üheksa",
        ),
    )
}
