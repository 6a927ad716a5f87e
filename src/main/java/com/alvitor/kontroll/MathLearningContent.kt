/*
 * Generates random addition and subtraction problems whose results fall in 0..10, and three
 * shuffled answer choices for a problem.
 */
package com.alvitor.kontroll

import kotlin.random.Random

/** Little-kid addition (to 10) and subtraction (from 0..10). */
object MathLearningContent {

    fun randomProblem(rng: Random = Random.Default): MathProblem {
        // About 55% of problems are additions. The answer is 2..10 and a is 1..answer-1, so both
        // addends are at least 1. For example, answer 7 with a = 3 gives b = 4.
        return if (rng.nextFloat() < 0.55f) {
            val answer = rng.nextInt(2, 11)
            val a = rng.nextInt(1, answer)
            val b = answer - a
            MathProblem(a, b, MathOp.ADD, answer)
        } else {
            val a = rng.nextInt(1, 11)
            // Since b is at most a, the result is never negative.
            val b = rng.nextInt(0, a + 1)
            MathProblem(a, b, MathOp.SUB, a - b)
        }
    }

    fun answerOptions(problem: MathProblem, rng: Random = Random.Default): List<Int> {
        // This picks two distinct wrong values from 0..10, so the three options never repeat.
        val wrongs = (0..10).filter { it != problem.answer }.shuffled(rng).take(2)
        return (wrongs + problem.answer).shuffled(rng)
    }
}
