/*
 * Pairs a practice kind with an item id and a skill id. As a data class, equality compares all
 * three.
 */
package com.alvitor.kontroll

data class PracticeItem(val kind: PracticeKind, val id: String, val skillId: String)
