/*
 * One shape lesson: an id, its Estonian name and the question asked.
 */
package com.alvitor.kontroll

data class ShapeLesson(val id: String, val nameEt: String, val ask: String)
