/*
 * Serves as a second pick callback with the same constructor shape as FindGameOptionPick. Each
 * FindOption it receives is handed, along with every captured value and state holder, to
 * FindGameScaffoldOnPick, which supplies the game's pick handling.
 */
package com.alvitor.kontroll

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class FindGameOptionPick2(
    private val progress: LearningProgressManager,
    private val skillId: String,
    private val context: Context,
    private val profileId: String,
    private val speech: ToomasSpeechHelper,
    private val onMarkComplete: (LearningProgressManager) -> Unit,
    private val wasReview: Boolean,
    private val praiseName: String,
    private val won: MutableState<Boolean>,
    private val removedIds: MutableState<Set<String>>,
    private val hadMistake: MutableState<Boolean>,
    private val feedback: MutableState<String>,
    private val round: MutableIntState
) : (FindOption) -> Unit {
    /**
     * won, removedIds, hadMistake, feedback and round are passed as live holders, so any updates
     * made through them reach everyone else who holds them.
     */
    override fun invoke(option: FindOption) {
        FindGameScaffoldOnPick(
            progress,
            skillId,
            context,
            profileId,
            speech,
            onMarkComplete,
            wasReview,
            praiseName,
            won,
            removedIds,
            hadMistake,
            feedback,
            round,
            option
        )
    }
}
