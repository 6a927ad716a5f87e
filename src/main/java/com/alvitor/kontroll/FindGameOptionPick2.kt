package com.alvitor.kontroll

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

 /**
  * Binds the game's state holders to a pick handler. The MutableState objects are kept by
  * reference, so any write through them changes the caller's state.
  */
 class FindGameOptionPick2(progress: LearningProgressManager, skillId: String, context: Context, profileId: String, speech: ToomasSpeechHelper, onMarkComplete: (LearningProgressManager) -> Unit, wasReview: Boolean, praiseName: String, won: MutableState<Boolean>, removedIds: MutableState<Set<String>>, hadMistake: MutableState<Boolean>, feedback: MutableState<String>, round: MutableIntState) : (FindOption) -> Unit {
    private val progress: LearningProgressManager = progress
    private val skillId: String = skillId
    private val context: Context = context
    private val profileId: String = profileId
    private val speech: ToomasSpeechHelper = speech
    private val onMarkComplete: (LearningProgressManager) -> Unit = onMarkComplete
    private val wasReview: Boolean = wasReview
    private val praiseName: String = praiseName
    private val won: MutableState<Boolean> = won
    private val removedIds: MutableState<Set<String>> = removedIds
    private val hadMistake: MutableState<Boolean> = hadMistake
    private val feedback: MutableState<String> = feedback
    private val round: MutableIntState = round

    override fun invoke(option: FindOption) {
        // Positional arguments must follow FindGameScaffoldOnPick's parameter order. skillId,
        // profileId and praiseName share a type, so a mix-up still compiles.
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
