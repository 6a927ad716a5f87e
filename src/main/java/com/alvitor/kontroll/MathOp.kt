/*
 * Operation of a MathProblem; it chooses the key prefix, spoken word and symbol.
 */
package com.alvitor.kontroll

enum class MathOp {
    ADD,
    SUB,
}
