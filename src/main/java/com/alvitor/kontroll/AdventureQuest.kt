package com.alvitor.kontroll

/**
 * One step of the current story chapter.
 * @param storyTitle short title over the Toomas bubble
 * @param storyLine in-character one-liner Toomas says
 * @param progress completed units of [goal]
 * @param goal total units
 * @param ctaLabel Estonian label of the go button
 * @param destination navigation target
 * @param chapterIndex 0-based chapter
 * @param totalChapters number of chapters
 */
data class AdventureQuest(
    val storyTitle: String,
    val storyLine: String,
    val progress: Int,
    val goal: Int,
    val ctaLabel: String,
    val destination: QuestDestination,
    val chapterIndex: Int,
    val totalChapters: Int = 5
)
