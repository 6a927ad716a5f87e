/*
 * Fixed list of shape lessons with Estonian names and prompts, rebuilt on each call; get() finds
 * one by id and throws NoSuchElementException if none matches.
 */
package com.alvitor.kontroll

object ShapeLearningContent {
    fun all(): List<ShapeLesson> = listOf(
        ShapeLesson("circle", "ring", "Kus on ring?"),
        ShapeLesson("square", "ruut", "Kus on ruut?"),
        ShapeLesson("triangle", "kolmnurk", "Kus on kolmnurk?"),
        ShapeLesson("star", "täht", "Kus on täht?"),
        ShapeLesson("heart", "süda", "Kus on süda?")
    )

    fun get(id: String): ShapeLesson = all().first { it.id == id }
}
