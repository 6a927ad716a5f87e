/*
 * Writes straight into state holders that belong to the caller's board (won, removedIds,
 * hadMistake, feedback, round), and the board redraws from them. Progress, the learning log and
 * speech are all updated from this same call.
 */
package com.alvitor.kontroll

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * One tap in the find game. The right option praises the child, completes the lesson through
 * [onMarkComplete] (which adds its points), counts the round and wins it; a wrong one is removed
 * from the options, the mistake is noted and the skill falls back a box. Taps after the win are
 * ignored. [skillId] ("color:red") gives the learning log its kind and id.
 */
fun FindGameScaffoldOnPick(
    progress: LearningProgressManager,
    skillId: String,
    context: Context,
    profileId: String,
    speech: ToomasSpeechHelper,
    onMarkComplete: (LearningProgressManager) -> Unit,
    wasReview: Boolean,
    praiseName: String,
    won: MutableState<Boolean>,
    removedIds: MutableState<Set<String>>,
    hadMistake: MutableState<Boolean>,
    feedback: MutableState<String>,
    round: MutableIntState,
    option: FindOption,
) {
    // Without this guard, a second tap landing after the win would complete the lesson a second
    // time.
    if (won.value) return
    // Both halves split at the first colon; a skillId with no colon gives the whole string as both
    // kind and id.
    val kind = skillId.substringBefore(':')
    val id = skillId.substringAfter(':')
    if (option.correct) {
        onMarkComplete(progress)
        feedback.value = if (wasReview) ProcessPraise.onReviewSuccess() else ProcessPraise.onFirstTrySuccess(praiseName)
        // firstTry reflects only wrong taps made earlier in this play, since hadMistake is set by
        // the else branch.
        AppLog.learn(context, profileId, kind, id, "success", "firstTry=${!hadMistake.value} review=$wasReview")
        // Raising round at the win lets a caller that keys its options on round rebuild them for
        // the next play.
        round.intValue++
        won.value = true
    } else {
        removedIds.value = removedIds.value + option.id
        hadMistake.value = true
        progress.recordSkillFail(skillId)
        feedback.value = ProcessPraise.onWrong()
        AppLog.learn(context, profileId, kind, id, "fail", "picked=${option.id}")
    }
    // Whichever branch ran, its feedback text is what gets spoken.
    speech.speakReact(feedback.value)
}
