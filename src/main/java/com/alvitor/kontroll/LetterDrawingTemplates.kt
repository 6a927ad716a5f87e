/*
 * Builds one tracing template per supported letter by pairing the stroke point lists from
 * LetterPathBuilder with spoken draw steps in Estonian, wrapped in the same NumberTemplate type
 * used for digits. Each template starts with an intro-only step that names the letter and its
 * sound, followed by the per-stroke steps. The templates map is filled once, when the object is
 * first used. getTemplate then returns a copy rebuilt for the requested letter, so lowercase input
 * and letters without their own template still get a matching label, sound and intro.
 */
package com.alvitor.kontroll

import androidx.compose.ui.geometry.Offset

object LetterDrawingTemplates {

    /**
     * Fixed display order of the letters; a letter's position here becomes its template's digit,
     * e.g. 'A' gives 0 and 'U' gives 8.
     */
    private val letterOrder = listOf('A', 'E', 'I', 'L', 'M', 'O', 'S', 'T', 'U')

    private fun letterTemplate(
        letter: Char,
        strokes: List<List<Offset>>,
        drawSteps: List<NumberDrawStep>,
    ): NumberTemplate {
        // A letter missing from letterOrder gives -1 from indexOf, which is clamped to 0, so it
        // shares A's digit.
        val index = letterOrder.indexOf(letter).coerceAtLeast(0)
        // The intro step always comes first, so the letter and its sound are spoken before any
        // stroke step.
        val steps = buildList {
            add(NumberDrawStep("Häälik $letter", speakLine(letter), introOnly = true))
            addAll(drawSteps)
        }
        return NumberTemplate(
            digit = index,
            strokes = strokes,
            steps = steps,
            displayLabel = letter.toString(),
            spokenName = phoneme(letter),
        )
    }

    /**
     * Step numbers count up in the same order as the stroke lists LetterPathBuilder returns: A has
     * three strokes with steps 0, 1 and 2, E has four, T has two, and L, M, O, S and U are each
     * one stroke with one step.
     */
    private val templates: Map<Char, NumberTemplate> = mapOf(
        'A' to letterTemplate(
            'A',
            LetterPathBuilder.letterA(),
            listOf(
                NumberDrawStep("Vasak joon", "Alusta alt vasakult. Tõmba tippu.", 0),
                NumberDrawStep("Parem joon", "Tipust alla paremale.", 1),
                NumberDrawStep("Rist", "Tee keskele ristjoon.", 2),
            ),
        ),
        'E' to letterTemplate(
            'E',
            LetterPathBuilder.letterE(),
            listOf(
                NumberDrawStep("Püstjoon", "Tõmba joon ülevalt alla.", 0),
                NumberDrawStep("Ülemine", "Tee ülemine rist.", 1),
                NumberDrawStep("Keskmine", "Tee keskmine rist.", 2),
                NumberDrawStep("Alumine", "Tee alumine rist.", 3),
            ),
        ),
        'I' to letterTemplate(
            'I',
            LetterPathBuilder.letterI(),
            listOf(
                NumberDrawStep("Joon", "Tõmba sirge joon ülevalt alla.", 0),
            ),
        ),
        'L' to letterTemplate(
            'L',
            LetterPathBuilder.letterL(),
            listOf(
                NumberDrawStep("Joon", "Püstjoon alla, siis põhi paremale.", 0),
            ),
        ),
        'M' to letterTemplate(
            'M',
            LetterPathBuilder.letterM(),
            listOf(
                NumberDrawStep("Joon", "Joonista M — üles, alla tippu, üles, alla.", 0),
            ),
        ),
        'O' to letterTemplate(
            'O',
            LetterPathBuilder.letterO(),
            listOf(
                NumberDrawStep("Ring", "Joonista ring ülevalt ümber tagasi.", 0),
            ),
        ),
        'S' to letterTemplate(
            'S',
            LetterPathBuilder.letterS(),
            listOf(
                NumberDrawStep("Kaar", "Joonista S ülevalt alla looklevalt.", 0),
            ),
        ),
        'T' to letterTemplate(
            'T',
            LetterPathBuilder.letterT(),
            listOf(
                NumberDrawStep("Plats", "Tee ülemine plats.", 0),
                NumberDrawStep("Jalg", "Keskel joon alla.", 1),
            ),
        ),
        'U' to letterTemplate(
            'U',
            LetterPathBuilder.letterU(),
            listOf(
                NumberDrawStep("Kaar", "Alla, ümber põhja ja üles.", 0),
            ),
        ),
    )

    fun allLetters(): List<Char> = letterOrder

    /**
     * Case does not matter: 'm' and 'M' both give "mmm". Letters outside the list take the else
     * branch, which applies the same rule of three lowercase copies, e.g. 'k' gives "kkk".
     */
    fun phoneme(letter: Char): String = when (letter.uppercaseChar()) {
        'A' -> "aaa"
        'E' -> "eee"
        'I' -> "iii"
        'L' -> "lll"
        'M' -> "mmm"
        'O' -> "ooo"
        'S' -> "sss"
        'T' -> "ttt"
        'U' -> "uuu"
        else -> letter.lowercaseChar().toString().repeat(3)
    }

    fun phonemeForSpeech(letter: Char): String = phoneme(letter)

    /**
     * Example: 's' becomes "See on täht S. Häälik on sss."; this same text is the intro step's
     * spoken line.
     */
    fun speakLine(letter: Char): String {
        val upper = letter.uppercaseChar()
        return "See on täht $upper. Häälik on ${phoneme(upper)}."
    }

    fun getTemplate(letter: Char): NumberTemplate {
        val upper = letter.uppercaseChar()
        // Any letter without its own template falls back to A's strokes and steps, so 'B' is
        // traced with A's shape.
        val base = templates[upper] ?: templates['A']!!
        // Label, sound, digit and intro are recomputed from the requested letter, while the
        // strokes come from base. Removing the stored intro first keeps exactly one intro step,
        // and for a fallback letter the intro names that letter instead of A.
        return base.copy(
            digit = letterOrder.indexOf(upper).coerceAtLeast(0),
            displayLabel = upper.toString(),
            spokenName = phoneme(upper),
            steps = listOf(NumberDrawStep("Häälik $upper", speakLine(upper), introOnly = true)) +
                base.steps.filter { !it.introOnly },
        )
    }
}
