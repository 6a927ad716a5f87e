/*
 * Holds one arithmetic problem and builds its Estonian spoken prompt, praise, symbol and title.
 * The answer is stored as given, not computed from a and b.
 */
package com.alvitor.kontroll

data class MathProblem(
        val a: Int,
        val b: Int,
        val op: MathOp,
        val answer: Int,
) {
    /**
     * This gives an identifier such as "add_3_4"; the answer is not part of it.
     */
    val key: String
        get() = when (op) {
            MathOp.ADD -> "add_${a}_${b}"
            MathOp.SUB -> "sub_${a}_${b}"
        }

    fun promptSpoken(): String {
        val wa = NumberDrawingTemplates.countingWord(a)
        val wb = NumberDrawingTemplates.countingWord(b)
        return when (op) {
            MathOp.ADD -> "$wa pluss $wb on…?"
            MathOp.SUB -> "$wa miinus $wb on…?"
        }
    }

    fun praiseSpoken(): String = "Tubli! ${NumberDrawingTemplates.countingWord(answer)}!"

    fun symbol(): String = when (op) {
        MathOp.ADD -> "+"
        // This is the Unicode minus sign, not the ASCII hyphen.
        MathOp.SUB -> "−"
    }

    fun titleLine(): String = when (op) {
        MathOp.ADD -> "Liida õunad!"
        MathOp.SUB -> "Lahuta õunad!"
    }
}
